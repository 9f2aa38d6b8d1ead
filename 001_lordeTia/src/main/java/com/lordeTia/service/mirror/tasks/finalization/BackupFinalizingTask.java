/*
 * Finalizes the backup file of backup entity types. execute closes the migrations unless the job
 * has failed; in that case it marks the step as not executed and leaves the file to cleanup.
 * cleanup closes the migrations if it can get them. It then deletes the backup file unless the
 * final status is SUCCESSFUL or WARNING.
 */
package com.lordeTia.service.mirror.tasks.finalization;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.migration.Migrations;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.stereotype.Component;

@Component
public class BackupFinalizingTask extends BaseMirrorTask {

    @Override
    public void execute(MirrorJobData jobData) {
        // A failed job sets the step status to NOT_EXECUTED_YET and the "none.default" result key.
        // It skips closing here, and cleanup still closes the file.
        if (jobData.status().isFailed()) {
            jobData.getPhaseManager().setStepFinalStatus(Status.NOT_EXECUTED_YET);
            jobData.getPhaseManager().setStepAndFinalPhaseResultKey("none.default");
            return;
        }
        log("Closing backup file.");
        jobData.getMigrations().close();
        log("Backup file closed.");
    }

    @Override
    public void cleanup(MirrorJobData jobData, ActivityLogStatus status) {
        Migrations migrations = null;
        // Any exception from getMigrations is swallowed, so cleanup still runs its status check
        // with migrations left null.
        try {
            migrations = jobData.getMigrations();
        } catch (Exception e) {
            // in case that this throws exception, migrations stay null and are
            // checked in the next if statement.
        }
        // The migrations are closed before the status check, so a file that is about to be deleted
        // is closed first.
        if (migrations != null) {
            migrations.close();
        }
        // Example: SUCCESSFUL or WARNING keeps the file. FAILED or any other status deletes it, or
        // logs that it could not.
        if (!(status == ActivityLogStatus.SUCCESSFUL || status == ActivityLogStatus.WARNING)) {
            logWarning("Deleting backup file because the synchronization has failed.");
            if (migrations != null) {
                migrations.delete();
                logWarning("Backup file deleted.");
            } else {
                logWarning("Backup file was not deleted because migration strategy was not initialized.");
            }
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
        return SnowEntityDefinitionType.BACKUP_AND_BACKUP_ATTACHMENT_SET.contains(type);
    }
}
