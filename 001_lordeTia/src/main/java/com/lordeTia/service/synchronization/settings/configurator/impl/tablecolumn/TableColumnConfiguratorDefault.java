/*
 * Configures columns for tables, views, attachments and backups in any format other than CSV,
 * forcing sys_id into the sync list and allowing synced columns to be removed. Its backup test is
 * the exact complement of TableColumnConfiguratorForCsvBackups, so each backup entity is supported
 * by exactly one of the two.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.tablecolumn;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowAttachmentEntity;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.domain.snow.SnowViewEntity;

import org.springframework.stereotype.Component;

@Component
public class TableColumnConfiguratorDefault extends AbstractTableColumnConfigurator {

    private static final boolean ALWAYS_ADD_SYS_ID_COLUMN = true;
    private static final boolean ALLOW_DELETE = true;

    public TableColumnConfiguratorDefault() {
        super(ALWAYS_ADD_SYS_ID_COLUMN, ALLOW_DELETE);
    }

    @Override
    public boolean supports(Object type) {
        return type instanceof SnowTableEntity
            || type instanceof SnowViewEntity
            || type instanceof SnowAttachmentEntity
            || (type instanceof SnowBackupEntity && ((SnowBackupEntity) type).getFormat() != BackupFormat.CSV);
    }

}
