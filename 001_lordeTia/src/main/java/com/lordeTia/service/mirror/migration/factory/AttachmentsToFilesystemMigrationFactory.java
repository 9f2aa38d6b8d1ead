/*
 * Builds a single migration that packs a backup attachment run into a zip file under the mirror's
 * backup directory. getInstance rejects syncs that are not backup-attachment types and derives the
 * backup type from the job's dates and load execution types. That type names the zip file, whose
 * File is resolved under the backup entity's local directory. The migration receives that file and
 * the backup-specific attachment service chosen by qualifier. It also gets a hard-delete context,
 * target storage for the sync, a new ZipCompression, the task logger, the attachment temp
 * directory and the job data.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.lordeTia.domain.activity.BackupType;
import com.lordeTia.domain.snow.SnowBackupAttachmentEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.attachment.AttachmentTmpDirectory;
import com.lordeTia.service.mirror.attachment.MirrorAttachmentService;
import com.lordeTia.service.mirror.backup.BackupDirectory;
import com.lordeTia.service.mirror.backup.BackupFileName;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.migration.Migrations;
import com.lordeTia.service.mirror.migration.impl.AttachmentsToFilesystemMigration;
import com.lordeTia.service.mirror.storage.TargetStorageFactory;
import com.lordeTia.util.ZipCompression;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AttachmentsToFilesystemMigrationFactory implements MigrationFactory {

    /**
     * The qualifier selects the backup variant of the attachment service rather than the default
     * bean.
     */
    @Qualifier("mirrorBackupAttachmentService")
    @Autowired
    private MirrorAttachmentService mirrorAttachmentService;

    @Autowired
    private AttachmentTmpDirectory attachmentTmpDirectory;

    @Autowired
    private TaskLogger taskLogger;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private TargetStorageFactory targetStorageFactory;

    @Override
    public Migrations getInstance(MirrorJobData mirrorJobData, ViewInfo viewInfo) {
        // Checked first, so a non-backup-attachment sync never reaches the
        // SnowBackupAttachmentEntity cast below.
        if (!mirrorJobData.getSync().isBackupAttachmentType()) {
            throw new LordeTiaException("Tables to Filesystem migration is only available for backup attachments.");
        }

        BackupType type = BackupType.getBy(
                mirrorJobData.getSync(),
                mirrorJobData.getSynchronizeFromDate(),
                mirrorJobData.getLoadExecutionType(),
                mirrorJobData.getFullLoadExecutionType()
        );

        // Uses the zip-specific naming helper, so the extension is set by BackupFileName rather
        // than by a format.
        BackupFileName backupFileName = BackupFileName.createZipBackupFileName(
                mirrorJobData.getActivityLog(),
                type
        );

        SnowBackupAttachmentEntity backupEntity = (SnowBackupAttachmentEntity) mirrorJobData.getSync().getSnowObject();
        // The relative path joins the entity's local dir and the zip name with the platform
        // separator. The File is resolved in the backup directory of the mirror found by the
        // sync's file-storage id.
        String relativePath = backupEntity.getLocalDir() + File.separator + backupFileName.getName();
        BackupDirectory backupDirectory = mirrorDatabases.findByMirrorDbId(mirrorJobData.getSync().getMirrorFsId()).getLocalDirectory().getBackupDirectory();
        File zipFile = backupDirectory.getFile(relativePath);

        // A fresh ZipCompression and context are created for each call, so the migration shares no
        // compression or context state with other runs.
        return Migrations.of(
                new AttachmentsToFilesystemMigration(
                        zipFile,
                        mirrorAttachmentService,
                        new AttachmentsToFilesystemMigrationContext(
                                mirrorJobData.getSync(),
                                mirrorJobData.getActivityLog()
                        ),
                        targetStorageFactory.create(mirrorJobData.getSync()),
                        new ZipCompression(),
                        taskLogger,
                        attachmentTmpDirectory,
                        mirrorJobData
                )
        );
    }

    @Override
    public boolean supports(Object o) {
        if (!(o instanceof MirrorJobData)) {
            return false;
        }

        SnowEntityDefinitionType type = ((MirrorJobData)o).getSncObjectType();
        // Matches only the single BACKUP_ATTACHMENT type, while a wider attachment set is left to
        // other factories.
        return type == SnowEntityDefinitionType.BACKUP_ATTACHMENT;
    }

}
