package com.lordeTia.service.synchronization.settings.configurator;

import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.strategy.GenericStrategy;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.util.collections.StringList;

/**
 * Columns arrive split into existing, added and changed lists, while removed columns are given by
 * name only. Key columns are likewise passed by name, and syncInfo names the synchronization in
 * errors.
 */
public interface TableColumnConfigurator extends GenericStrategy {

    /**
     * Used to set column fields of SNC table
     * @param existingColumns Existing columns
     * @param addedColumns Added columns
     * @param changedColumns Changed columns
     * @param removedColumns Names of removed columns
     * @param columnMappings Column mappings
     */
    void configure(SnowColumnEntityListWrapper existingColumns,
                   SnowColumnEntityListWrapper addedColumns,
                   SnowColumnEntityListWrapper changedColumns,
                   StringList removedColumns,
                   StringList keyColumnNames,
                   ColumnMappings columnMappings,
                   ChangesDetectorFeatures features,
                   DataFormat dataFormat,
                   SyncInfo syncInfo);
}
