package com.lordeTia.service.synchronization.settings.configurator;

import com.lordeTia.domain.snow.SnowColumnEntityListPerTable;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;

/**
 * Source and target columns are grouped per table; syncId identifies the synchronization being
 * configured.
 */
public interface MirrorColumnMappingsConfigurator {
    /**
     * Use to set (use custom) mapping column.
     */
    void configure(SnowColumnEntityListPerTable sourceColumns, SnowColumnEntityListPerTable targetColumns,
                   ColumnIdentifierSet columnIdentifiers, ColumnMappings mappings, Long syncId);
}
