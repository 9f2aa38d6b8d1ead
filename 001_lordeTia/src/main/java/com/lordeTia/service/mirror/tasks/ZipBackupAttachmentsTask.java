/*
 * For backup attachment sets, compresses each migration's single output file and records that
 * file's absolute path as the step's "success.default" result. It runs through
 * TargetAwareBaseMirrorTask, so this happens once per migration.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.MigrationToSingleFile;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.stereotype.Component;

/**
 * Zips created backups.
 */
@Component
public class ZipBackupAttachmentsTask extends TargetAwareBaseMirrorTask {

    @Override
    protected void execute(MirrorJobData jobData, Migration migration, TargetAwareBaseMirrorTask.MigrationTaskCtx ctx) {
        ((MigrationToSingleFile) migration).compress();
        String targetFileAbsolutePath = ((MigrationToSingleFile) migration).getFile().getAbsolutePath();
        // Each migration sets the same result key.
        jobData.getPhaseManager().setStepResultKey("success.default", targetFileAbsolutePath);
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        // Enabled only when the entity type is in BACKUP_ATTACHMENT_SET; the other arguments are
        // ignored.
        return SnowEntityDefinitionType.BACKUP_ATTACHMENT_SET.contains(type);
    }
}
