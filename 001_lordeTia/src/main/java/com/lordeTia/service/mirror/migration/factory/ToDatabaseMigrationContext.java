/*
 * Abstract base shared by the table and view database migration contexts. It forwards sync,
 * activity log and delete config to MigrationContext.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.mirror.db.DeleteConfig;
import com.lordeTia.service.mirror.migration.MigrationContext;

public abstract class ToDatabaseMigrationContext extends MigrationContext {

    /**
     * Package-private, so only classes in this package can extend it.
     */
    ToDatabaseMigrationContext(SynchronizationEntity sync, ActivityLogEntity activityLog, DeleteConfig deleteConfig) {
        super(sync, activityLog, deleteConfig);
    }
}
