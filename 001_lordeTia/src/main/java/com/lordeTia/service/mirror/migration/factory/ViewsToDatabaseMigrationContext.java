/*
 * Database migration context for view syncs. It adds nothing to its base and only forwards the
 * sync, activity log and delete configuration.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.mirror.db.DeleteConfig;

public class ViewsToDatabaseMigrationContext extends ToDatabaseMigrationContext {

    public ViewsToDatabaseMigrationContext(
        SynchronizationEntity sync,
        ActivityLogEntity activityLog,
        DeleteConfig deleteConfig
    ) {
        super(sync, activityLog, deleteConfig);
    }
}
