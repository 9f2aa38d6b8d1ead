/*
 * Contract that applies detected IndexChanges to a table's wrapped column list.
 */
package com.lordeTia.service.synchronization.settings.configurator;

import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.service.synchronization.schemaUpdate.IndexChanges;

public interface IndexChangesSetter {
    void apply(SnowColumnEntityListWrapper columns, IndexChanges indexChanges);
}
