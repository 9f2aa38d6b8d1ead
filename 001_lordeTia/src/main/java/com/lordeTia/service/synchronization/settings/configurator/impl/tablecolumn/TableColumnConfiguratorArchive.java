/*
 * Configures columns for archive and archive attachment entities: the sys_id column is forced into
 * the sync list, and any request that would remove a synced column fails with
 * InvalidSyncConfigurationException.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.tablecolumn;

import com.lordeTia.domain.snow.SnowArchiveAttachmentEntity;
import com.lordeTia.domain.snow.SnowArchiveEntity;

import org.springframework.stereotype.Component;

@Component
public class TableColumnConfiguratorArchive extends AbstractTableColumnConfigurator {

    private static final boolean ALWAYS_ADD_SYS_ID_COLUMN = true;
    private static final boolean ALLOW_DELETE = false;

    public TableColumnConfiguratorArchive() {
        super(ALWAYS_ADD_SYS_ID_COLUMN, ALLOW_DELETE);
    }

    @Override
    public boolean supports(Object type) {
        return type instanceof SnowArchiveEntity || type instanceof SnowArchiveAttachmentEntity;
    }
}
