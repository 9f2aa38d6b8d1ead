/*
 * Builds the directory objects for one local file-system mirror from its dynamic properties, once,
 * in the constructor. The root comes from the mirror.local.directory key. Each attachment
 * directory gets the root already joined with its subdirectory, while the replica, archive and
 * backup directories get the bare root and the raw subdirectory name as separate arguments. All
 * six objects share one DirectoryPathNormalizer. The getters afterwards return these prebuilt
 * instances, and getAttachmentDirectory maps an entity definition type to one of the three
 * attachment directories.
 */
package com.lordeTia.service.mirror.local;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.archive.ArchiveDirectory;
import com.lordeTia.service.mirror.archive.ArchiveDirectoryImpl;
import com.lordeTia.service.mirror.attachment.AbstractAttachmentDirectory;
import com.lordeTia.service.mirror.attachment.AttachmentDirectory;
import com.lordeTia.service.mirror.attachment.AttachmentDirectoryForArchiveAttachments;
import com.lordeTia.service.mirror.attachment.AttachmentDirectoryForAttachments;
import com.lordeTia.service.mirror.attachment.AttachmentDirectoryForBackupAttachments;
import com.lordeTia.service.mirror.backup.BackupDirectory;
import com.lordeTia.service.mirror.backup.BackupDirectoryImpl;
import com.lordeTia.service.mirror.logger.file.DirectoryPathNormalizer;
import com.lordeTia.service.mirror.replica.ReplicaDirectory;
import com.lordeTia.service.mirror.replica.ReplicaDirectoryImpl;
import com.lordeTia.util.FileSystemUtils;

import org.springframework.beans.factory.annotation.Autowired;

public class LocalDirectoryImpl implements LocalDirectory {

    /**
     * Kept so getAbsolutePath can read the root key again on every call instead of caching it.
     */
    private final DynamicDatabaseProperties dynamicDatabaseProperties;

    private final AttachmentDirectoryForAttachments attachmentDirectoryForAttachments;
    private final AttachmentDirectoryForArchiveAttachments attachmentDirectoryForArchiveAttachments;
    private final AttachmentDirectoryForBackupAttachments attachmentDirectoryForBackupAttachments;
    private final BackupDirectory backupDirectory;
    private final ReplicaDirectory replicaDirectory;
    private final ArchiveDirectory archiveDirectory;

    public LocalDirectoryImpl(@Autowired DynamicDatabaseProperties dynamicDatabaseProperties,
                              @Autowired DirectoryPathNormalizer directoryPathNormalizer) {
        // Must be assigned before the getAbsolutePath calls below, since that method reads this
        // field while the constructor is still running.
        this.dynamicDatabaseProperties = dynamicDatabaseProperties;

        // Raw subdirectory names as configured; the archive and backup names each feed two
        // objects, one attachment directory and one plain directory.
        final String replicasDir = dynamicDatabaseProperties.getProperty("mirror.local.directory.replicas");
        final String archiveSubDir = dynamicDatabaseProperties.getProperty("mirror.local.directory.archives");
        final String backupSubDir = dynamicDatabaseProperties.getProperty("mirror.local.directory.backups");
        final String attachmentSubDir = dynamicDatabaseProperties.getProperty("mirror.local.directory.attachments");

        // Attachment roots are the mirror root resolved with the matching subdirectory: regular
        // attachments use the attachments name, archive attachments the archives name, and backup
        // attachments the backups name. For example, root /data/mirror and backups name bk give
        // the backup-attachment root resolved from /data/mirror and bk.
        this.attachmentDirectoryForAttachments = new AttachmentDirectoryForAttachments(getAbsolutePath(attachmentSubDir), directoryPathNormalizer);
        this.attachmentDirectoryForArchiveAttachments = new AttachmentDirectoryForArchiveAttachments(getAbsolutePath(archiveSubDir), directoryPathNormalizer);
        this.attachmentDirectoryForBackupAttachments = new AttachmentDirectoryForBackupAttachments(getAbsolutePath(backupSubDir), directoryPathNormalizer);
        // Passing an empty child resolves to the mirror root itself; the subdirectory name goes to
        // each implementation as its own argument.
        this.replicaDirectory = new ReplicaDirectoryImpl(getAbsolutePath(""), replicasDir, directoryPathNormalizer);
        this.archiveDirectory = new ArchiveDirectoryImpl(getAbsolutePath(""), archiveSubDir, directoryPathNormalizer);
        this.backupDirectory = new BackupDirectoryImpl(getAbsolutePath(""), backupSubDir, directoryPathNormalizer);
    }

    @Override
    public String getAbsolutePath(String localDir) {
        // Reads the root on each call, makes it absolute, then resolves localDir against it using
        // FileSystemUtils.
        final String directory = dynamicDatabaseProperties.getProperty("mirror.local.directory");
        return FileSystemUtils.resolvePath(FileSystemUtils.toAbsolutePath(directory), localDir);
    }

    @Override
    public AttachmentDirectory getAttachmentDirectory(SnowEntityDefinitionType type) {
        AbstractAttachmentDirectory directory;
        // Only the three attachment types have a directory, and any other type raises
        // LordeTiaException. A null type throws NullPointerException from the switch.
        switch (type) {
            case ATTACHMENT:
                directory = attachmentDirectoryForAttachments;
                break;
            case ARCHIVE_ATTACHMENT:
                directory = attachmentDirectoryForArchiveAttachments;
                break;
            case BACKUP_ATTACHMENT:
                directory = attachmentDirectoryForBackupAttachments;
                break;
            default:
                throw new LordeTiaException("Cannot find attachment directory for synchronization of type: " + type);
        }
        return directory;
    }

    @Override
    public BackupDirectory getBackupDirectory() {
        // The backup, replica and archive getters return the instances built in the constructor,
        // so every call yields the same object.
        return backupDirectory;
    }

    @Override
    public ReplicaDirectory getReplicaDirectory() {
        return replicaDirectory;
    }

    @Override
    public ArchiveDirectory getArchiveDirectory() {
        return archiveDirectory;
    }

}
