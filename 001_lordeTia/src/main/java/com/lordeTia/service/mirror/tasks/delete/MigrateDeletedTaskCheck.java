/*
 * Holds the two rules that gate the delete phase: whether a given job may run it, and whether the
 * task applies at all to an entity type and sync kind.
 */
package com.lordeTia.service.mirror.tasks.delete;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.stereotype.Component;

@Component
public class MigrateDeletedTaskCheck {

    public boolean beforeExecuteCheck(final MirrorJobData jobData) {

        // True for difference syncs or when a from date is set, so a full sync from scratch yields
        // false.
        return jobData.isDifferenceSync() || jobData.getSynchronizeFromDate() != null;
    }

    public boolean shouldBeExecuted(final SnowEntityDefinitionType type, final MirrorTask.IsDiffSync isDiffSync,
            final DatabaseType requestedDbType, final SyncStart source) {

        return (SnowEntityDefinitionType.TABLE_VIEW_AND_BACKUP_SET.contains(type)
                || SnowEntityDefinitionType.ATTACHMENT_AND_BACKUP_ATTACHMENT_SET.contains(type))
                && isDiffSync == MirrorTask.IsDiffSync.NO;
    }

}
