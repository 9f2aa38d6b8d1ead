/*
 * Configures columns only for CSV backups: removing synced columns is allowed, and unlike the
 * other configurators here, sys_id is neither forced into the sync list nor removed from the
 * exclude list.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.tablecolumn;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowBackupEntity;

import org.springframework.stereotype.Component;

@Component
public class TableColumnConfiguratorForCsvBackups extends AbstractTableColumnConfigurator {

    private static final boolean ALWAYS_ADD_SYS_ID_COLUMN = false;
    private static final boolean ALLOW_DELETE = true;

    public TableColumnConfiguratorForCsvBackups() {
        super(ALWAYS_ADD_SYS_ID_COLUMN, ALLOW_DELETE);
    }

    @Override
    public boolean supports(Object type) {
        return type instanceof SnowBackupEntity && ((SnowBackupEntity) type).getFormat() == BackupFormat.CSV;
    }

}
