/*
 * Builds a single migration that writes a backup's table data into a zipped file on the local
 * filesystem. getInstance rejects syncs that are not backups and derives the backup type from the
 * job's dates and load execution types. That type names the file, which is placed under the backup
 * entity's local directory inside the mirror's backup directory. Subclasses supply the backup
 * format, which sets the file extension and the format supports matches, and they build the
 * migration around the prepared output stream initializer.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.lordeTia.domain.activity.BackupType;
import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.backup.BackupDirectory;
import com.lordeTia.service.mirror.backup.BackupFileName;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.Migrations;
import com.lordeTia.service.mirror.migration.OutputStreamInitializer;
import com.lordeTia.service.mirror.migration.impl.FileInZipOutputStreamInitializer;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractTablesToFilesystemMigrationFactory implements MigrationFactory {

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public Migrations getInstance(MirrorJobData mirrorJobData, ViewInfo viewInfo) {
        // Runs before any path is computed, so a non-backup sync fails here and never reaches the
        // SnowBackupEntity cast further down.
        if (!mirrorJobData.getSync().isBackupType()) {
            throw new LordeTiaException("Tables to Filesystem migration is only available for backups.");
        }

        // The backup type depends on the sync, the date to synchronize from, and the load and
        // full-load execution types. It feeds the file name built next.
        BackupType type = BackupType.getBy(
                mirrorJobData.getSync(),
                mirrorJobData.getSynchronizeFromDate(),
                mirrorJobData.getLoadExecutionType(),
                mirrorJobData.getFullLoadExecutionType()
        );

        // The file name combines the activity log, the subclass format's file extension and the
        // backup type.
        BackupFileName backupFileName = new BackupFileName(
                mirrorJobData.getActivityLog(),
                getBackupFormat().getFileExtension(),
                type
        );

        SnowBackupEntity snowBackupEntity = (SnowBackupEntity)mirrorJobData.getSync().getSnowObject();
        // The relative path is the backup entity's local dir, the platform file separator, then
        // the file name. It is resolved against the backup directory of the mirror found by the
        // sync's file-storage id.
        String relativePath = snowBackupEntity.getLocalDir() + File.separator + backupFileName.getName();
        BackupDirectory backupDirectory = mirrorDatabases.findByMirrorDbId(mirrorJobData.getSync().getMirrorFsId()).getLocalDirectory().getBackupDirectory();
        String filePath = backupDirectory.getAbsolutePath(relativePath);

        // Only the absolute path is passed to the initializer here, so no file is opened in this
        // method.
        return Migrations.of(
                createMigration(
                        new FileInZipOutputStreamInitializer(filePath),
                        mirrorJobData
                )
        );
    }

    /**
     * Subclasses turn the output stream initializer into the concrete migration for their format.
     */
    protected abstract Migration createMigration(OutputStreamInitializer outputStreamInitializer, MirrorJobData mirrorJobData);

    protected abstract BackupFormat getBackupFormat();

    @Override
    public boolean supports(Object mirrorJobData) {
        if (mirrorJobData instanceof MirrorJobData d) {
            // Both checks must pass: the object type must be exactly BACKUP, and the backup
            // entity's format must equal this factory's format. This lets one factory exist per
            // format.
            return  d.getSncObjectType() == SnowEntityDefinitionType.BACKUP &&
                    ((SnowBackupEntity)d.getSnowObject()).getFormat() == getBackupFormat();
        }

        return false;
    }

}
