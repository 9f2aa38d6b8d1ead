package com.lordeTia.service.synchronization.settings.configurator;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.strategy.GenericStrategy;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import java.util.Optional;

/**
 * Configures any other settings in synchronization.
 */
public interface SynchronizationConfigurator extends GenericStrategy {

    /**
     * Applies changes to synchronization
     * @param existingSyncSettings synchronization to be configured
     * @param sncObject SNC object the synchronization runs for
     * @param rotationGroup Optional rotation group
     * @param changesDetectorFeatures Features of change detector which are used
     */
    void configure(
            SynchronizationEntity existingSyncSettings,
            SynchronizationSettingsForm inputForm,
            ColumnMappings columnMappings,
            AbstractSncObject sncObject,
            Optional<TableRotationGroup> rotationGroup,
            ChangesDetectorFeatures changesDetectorFeatures);
}
