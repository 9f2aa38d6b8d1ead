/*
 * Strategy, chosen through GenericStrategy, that configures indexes on a column list. It receives
 * both the existing columns and the enabled change-detector features.
 */
package com.lordeTia.service.synchronization.settings.configurator;

import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.service.strategy.GenericStrategy;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;

public interface IndexConfigurator extends GenericStrategy {
    void configure(SnowColumnEntityListWrapper existingColumns,
                   SnowColumnEntityListWrapper columns,
                   ChangesDetectorFeatures features);

}
