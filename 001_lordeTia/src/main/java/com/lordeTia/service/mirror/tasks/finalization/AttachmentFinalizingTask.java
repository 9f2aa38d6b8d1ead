/*
 * Closes the temporary attachment migrations at the end of a sync, for entity types in the
 * attachment and archive attachment set only. Both execute and cleanup return at once when the
 * job's migrations Optional is empty, so a job that never set up migrations is left untouched.
 */
package com.lordeTia.service.mirror.tasks.finalization;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.stereotype.Component;

@Component
public class AttachmentFinalizingTask extends BaseMirrorTask {

    @Override
    public void execute(MirrorJobData jobData) {
        // Without this guard, getMigrations would be called on a job whose migrations were never
        // set up.
        if (jobData.getMigrationsOptional().isEmpty()) { // migrations were not initialized
            return;
        }
        log("Deleting temporary attachment directory.");
        jobData.getMigrations().close();
        log("Temporary attachment directory deleted.");
    }

    @Override
    public void cleanup(MirrorJobData jobData, ActivityLogStatus status) {
        if (jobData.getMigrationsOptional().isEmpty()) { // migrations were not initialized
            return;
        }
        // cleanup adds a null check after the Optional check and, unlike execute, logs nothing.
        if (jobData.getMigrations() != null) {
            jobData.getMigrations().close();
        }
    }

    @Override
    public boolean shouldBeExecuted(
            SnowEntityDefinitionType type,
            MirrorTask.IsDiffSync isDiffSync,
            DatabaseType mirrorDbType,
            SyncStart syncStart,
            Long mirrorDbId
    ) {
        // Only the entity type matters; the diff flag, database type, start and mirror id are
        // ignored.
        return SnowEntityDefinitionType.ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET.contains(type);
    }
}
