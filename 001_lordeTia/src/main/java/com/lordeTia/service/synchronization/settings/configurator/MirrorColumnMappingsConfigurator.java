package com.lordeTia.service.synchronization.settings.configurator;

import com.lordeTia.domain.snow.SnowColumnEntityListPerTable;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;

/**
 * Latest columns and columns to sync are grouped per table; mirrorDbId identifies the mirror
 * database the restricted column names are chosen for.
 */
public interface MirrorColumnMappingsConfigurator {
    /**
     * Use to set (use custom) mapping column.
     */
    void configure(SnowColumnEntityListPerTable upToDateLatestColumns, SnowColumnEntityListPerTable currentColumnsToSync,
                   ColumnIdentifierSet newColumnsToSync, ColumnMappings columnMappings, Long mirrorDbId);
}
