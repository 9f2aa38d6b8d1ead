/*
 * Migration context for table syncs. It adds the main table's system columns to the sync, activity
 * log and delete settings held by the database context base.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.db.DeleteConfig;

public class TablesToDatabaseMigrationContext extends ToDatabaseMigrationContext {

    /**
     * Set once by the constructor; TablesToDatabaseMigrationFactory passes in the main table's sys
     * columns.
     */
    private final SysColumns sysColumns;

    public TablesToDatabaseMigrationContext(
        SynchronizationEntity sync,
        ActivityLogEntity activityLog,
        SysColumns sysColumns,
        DeleteConfig deleteConfig
    ) {
        super(sync, activityLog, deleteConfig);
        this.sysColumns = sysColumns;
    }

    public SysColumns getSysColumns() {
        return sysColumns;
    }
}
