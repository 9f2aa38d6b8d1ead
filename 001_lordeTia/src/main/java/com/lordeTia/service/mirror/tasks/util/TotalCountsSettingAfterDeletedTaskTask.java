/*
 * Updates the activity-log totals after a deleted-task migration, using the same steps as
 * TotalCountsSettingTask. The only difference is that the decision to run is handed to
 * MigrateDeletedTaskCheck rather than always being yes.
 */
package com.lordeTia.service.mirror.tasks.util;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.mirror.tasks.delete.MigrateDeletedTaskCheck;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.stereotype.Component;

@Component
public class TotalCountsSettingAfterDeletedTaskTask extends TotalCountsSettingTask {

    private final MigrateDeletedTaskCheck migrateDeletedTaskCheck;

    /**
     * The check is supplied through the constructor, while the parent's ActivityLogService is
     * field-injected; both must be present before execute runs.
     */
    public TotalCountsSettingAfterDeletedTaskTask(MigrateDeletedTaskCheck migrateDeletedTaskCheck) {
        this.migrateDeletedTaskCheck = migrateDeletedTaskCheck;
    }

    /**
     * Passes type, diff flag, database type and sync start to the check; mirrorDbId is not
     * forwarded.
     */
    @Override
    public boolean shouldBeExecuted(final SnowEntityDefinitionType type
            , final MirrorTask.IsDiffSync isDiffSync
            , final DatabaseType mirrorDbType
            , final SyncStart syncStart
            , Long mirrorDbId) {
        return migrateDeletedTaskCheck.shouldBeExecuted(type, isDiffSync, mirrorDbType, syncStart);
    }

}
