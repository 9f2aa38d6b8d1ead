package com.lordeTia.service.synchronization.settings.configurator;

import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.strategy.GenericStrategy;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.util.collections.StringList;

/**
 * Columns to sync and columns to exclude arrive both as entity lists and as sys_id lists, next to
 * the latest columns. syncInfo names the synchronization in errors.
 */
public interface TableColumnConfigurator extends GenericStrategy {

    /**
     * Used to set column fields of SNC table
     * @param columnsToSyncDB Columns to sync
     * @param columnsToExcludeDB Excluded columns
     * @param latestColumnsDB Latest columns
     * @param columnsSysIdsToSync Sys ids of columns to sync
     * @param columnMappings Column mappings
     */
    void configure(SnowColumnEntityListWrapper columnsToSyncDB,
                   SnowColumnEntityListWrapper columnsToExcludeDB,
                   SnowColumnEntityListWrapper latestColumnsDB,
                   StringList columnsSysIdsToSync,
                   StringList columnsSysIdsToExclude,
                   ColumnMappings columnMappings,
                   ChangesDetectorFeatures changesDetectorFeatures,
                   DataFormat dataFormat,
                   SyncInfo syncInfo);
}
