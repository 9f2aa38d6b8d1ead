/*
 * Strategy, chosen through GenericStrategy, for configuring a SnowObjectEntity from an SNC object.
 * Both configure overloads take column selections, exclusions, mappings, auto schema update and
 * reference settings, change-detector features, the mirror database id and SyncInfo, and one also
 * takes Changes.
 */
package com.lordeTia.service.synchronization.settings.configurator;

import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.strategy.GenericStrategy;
import com.lordeTia.service.synchronization.schemaUpdate.AutoSchemaUpdateConfig;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

public interface SnowObjectConfigurator extends GenericStrategy {

    /**
     * Configures SNC object info.
     */
    void configure(
            SnowObjectEntity snowObject,
            ColumnIdentifierSet columns,
            ColumnIdentifierSet columnsToExclude,
            ColumnMappings mappings,
            AbstractSncObject sncObject,
            AutoSchemaUpdateConfig autoSchemaUpdateConfig,
            boolean includeInheritedColumns,
            ReferenceFieldType referenceFieldType,
            Changes changes,
            ChangesDetectorFeatures changesDetectorFeatures,
            Long mirrorDbId,
            SyncInfo syncInfo);

    /**
     * Same as the first configure method, without the changes argument.
     */
    void configure(
            SnowObjectEntity snowObject,
            ColumnIdentifierSet columns,
            ColumnIdentifierSet columnsToExclude,
            ColumnMappings mappings,
            AbstractSncObject sncObject,
            AutoSchemaUpdateConfig autoSchemaUpdateConfig,
            boolean includeInheritedColumns,
            ReferenceFieldType referenceFieldType,
            ChangesDetectorFeatures changesDetectorFeatures,
            Long mirrorDbId,
            SyncInfo syncInfo);

    /**
     * Unlike both configure overloads, this takes no column selections, mappings or schema update
     * settings. It needs only the object, the SNC object, the changes and SyncInfo.
     */
    void configureOnlyLatestMetaData(SnowObjectEntity snowObject,
            AbstractSncObject sncObject,
            Changes newActionChanges,
            SyncInfo syncInfo);
}
