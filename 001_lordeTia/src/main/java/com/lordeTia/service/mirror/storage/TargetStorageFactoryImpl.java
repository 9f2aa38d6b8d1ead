/*
 * Chooses and builds a TargetStorage. The entity and DTO overloads pull out the type, the local
 * directory and the mirror FS id, then pass them to the three-argument create. Backup attachments
 * go to a local temp directory. For every other type the mirror database's type decides: cloud
 * file systems get cloud storage, LOCAL gets a directory chosen by sync type, and any other type
 * throws LordeTiaException.
 */
package com.lordeTia.service.mirror.storage;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.AttachmentsSupport;
import com.lordeTia.domain.snow.BackupSupport;
import com.lordeTia.domain.snow.SnowBackupAttachmentEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.SynchronizationViewDto;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.attachment.AttachmentDirectory;
import com.lordeTia.service.mirror.attachment.AttachmentTmpDirectory;
import com.lordeTia.service.mirror.local.LocalDirectories;
import com.lordeTia.service.mirror.replica.ReplicaDirectory;

import java.nio.file.Path;

import org.springframework.stereotype.Component;

@Component("targetStorageFactory")
public class TargetStorageFactoryImpl implements TargetStorageFactory {

    private final MirrorDatabases mirrorDatabases;
    private final LocalDirectories localDirectories;
    private final AttachmentTmpDirectory attachmentTmpDirectory;

    public TargetStorageFactoryImpl(MirrorDatabases mirrorDatabases, LocalDirectories localDirectories, AttachmentTmpDirectory attachmentTmpDirectory) {
        this.mirrorDatabases = mirrorDatabases;
        this.localDirectories = localDirectories;
        this.attachmentTmpDirectory = attachmentTmpDirectory;
    }

    @Override
    public TargetStorage create(SynchronizationEntity sync) {
        return create(sync.getSnowObject().getType(), getLocalDir(sync.getSnowObject()), sync.getMirrorFsId());
    }

    @Override
    public TargetStorage create(SynchronizationViewDto sync) {
        return create(sync.getSnowObject().getType(), getLocalDir(sync.getSnowObject()), sync.getMirrorFsId());
    }

    @Override
    public TargetStorage create(SnowEntityDefinitionType type, String localDir, Long mirrorFsId) {
        // This is checked before the mirror database lookup, so for backup attachments mirrorFsId
        // is never used.
        if (type == SnowEntityDefinitionType.BACKUP_ATTACHMENT) {
            return createForBackupAttachments(localDir);
        }

        MirrorDatabaseWrapper mirrorDatabaseFs = mirrorDatabases.findByMirrorDbId(mirrorFsId);
        DatabaseType fsType = mirrorDatabaseFs.info().type();

        // Cloud storage ignores the sync type: attachments and tables alike are stored under
        // localDir as a prefix.
        if (DatabaseType.isCloudFileSystem(fsType)) {
            return createForCloudFiles(localDir, mirrorDatabaseFs);
        }
        else if (fsType != DatabaseType.LOCAL) {
            throw new LordeTiaException("Cannot create TargetStorage. Unsupported filesystem: " + fsType);
        }

        // Attachment types resolve localDir against this file system's attachment directory for
        // the type. Table and view types resolve it against the mirror's replica directory.
        if (SnowEntityDefinitionType.ANY_ATTACHMENT_TYPE.contains(type)) {
            return createForLocalAttachments(type, localDir, mirrorFsId);
        }
        else if (SnowEntityDefinitionType.TABLE_AND_VIEW_SET.contains(type)) {
            return createForLocalFiles(localDir, mirrorDatabaseFs);
        }

        // Only a LOCAL file system whose type falls in neither set gets here.
        throw new LordeTiaException("Cannot create TargetStorage. Unsupported synchronization type: " + type);
    }

    /**
     * Backup attachment entities are tested first and read through BackupSupport. Any other object
     * must implement AttachmentsSupport, otherwise its type is reported as unsupported.
     */
    private String getLocalDir(SnowObjectEntity snowObject) {
        if (snowObject instanceof SnowBackupAttachmentEntity) {
            return ((BackupSupport) snowObject).getLocalDir();
        }
        if (snowObject instanceof AttachmentsSupport) {
            return ((AttachmentsSupport) snowObject).getLocalDir();
        }

        throw new LordeTiaException("Cannot create TargetStorage. Unsupported synchronization type: " + snowObject.getType());
    }

    private TargetStorage createForLocalFiles(String localDir, MirrorDatabaseWrapper mirrorDatabaseWrapper) {
        ReplicaDirectory replicaDirectory = mirrorDatabaseWrapper.getLocalDirectory().getReplicaDirectory();
        return new TargetStorageForLocalFiles(Path.of(replicaDirectory.getAbsolutePath(localDir)));
    }

    private TargetStorage createForLocalAttachments(SnowEntityDefinitionType type, String localDir, Long mirrorFsId) {
        AttachmentDirectory attachmentDirectory = this.localDirectories.getAttachmentDirectory(mirrorFsId, type);
        return new TargetStorageForLocalFiles(Path.of(attachmentDirectory.getAbsolutePath(localDir)));
    }

    private TargetStorage createForBackupAttachments(String localDir) {
        // Unlike the other local cases, the root here is the ungzipped temp directory plus
        // localDir, with no per-file-system part.
        Path tmpSyncDir = Path.of(this.attachmentTmpDirectory.getUngzippedDirAbsolutePath()).resolve(localDir);
        return new TargetStorageForLocalFiles(tmpSyncDir);
    }

    private TargetStorage createForCloudFiles(String localDir, MirrorDatabaseWrapper mirrorDatabaseFs) {
        // localDir stays relative and becomes the prefix for every cloud path this storage builds.
        return new TargetStorageForCloudFiles(mirrorDatabaseFs.getCloudStorageFacade(), Path.of(localDir));
    }
}
