/*
 * Creates the backup target for backup and backup-attachment syncs. It asks the Migration to
 * create the structure for the snow table's name and mirror columns, then records a step result
 * that carries the backup format, target name and target file path.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.MigrationToSingleFile;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.stereotype.Component;

@Component
public class CreateBackupTask extends TargetAwareBaseMirrorTask {

    @Override
    public void execute(MirrorJobData jobData, Migration migration, MigrationTaskCtx sourceAndMigrationTaskCtx) {
        migration.create(jobData.getSncTable().getName(), jobData.getMirrorColumns().getCopy());
        // Only backup-type syncs have a format, and only their snow object is cast to
        // SnowBackupEntity; other syncs pass an empty string so the result key still gets three
        // arguments.
        String backupFormat = jobData.getSync().isBackupType() ? ((SnowBackupEntity) jobData.getSnowObject()).getFormat().toString() : "";
        // Only a single-file migration has a file, so any other migration passes an empty path.
        String targetFileAbsolutePath = migration instanceof MigrationToSingleFile ? ((MigrationToSingleFile) migration).getFile().getAbsolutePath() : "";
        jobData.getPhaseManager().setStepResultKey("success.default", backupFormat, migration.getTargetName(), targetFileAbsolutePath);
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        // Depends only on the entity type; the diff flag, database type, start and mirror id are
        // ignored.
        return SnowEntityDefinitionType.BACKUP_AND_BACKUP_ATTACHMENT_SET.contains(type);
    }
}
