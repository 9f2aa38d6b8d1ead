/*
 * Works out the absolute local directory of a sync's mirror file system, for display. It returns
 * empty when no file system is set, when that file system is a cloud file system, or when the sync
 * matches none of the type branches. Attachment types use the attachment directory from
 * LocalDirectories. Backup types use the backup directory of the mirror's local directory, and
 * table, view and archive syncs use its replica directory.
 */
package com.lordeTia.web.components;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.AttachmentsSupport;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.attachment.AttachmentDirectory;
import com.lordeTia.service.mirror.backup.BackupDirectory;
import com.lordeTia.service.mirror.local.LocalDirectories;
import com.lordeTia.service.mirror.replica.ReplicaDirectory;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class LocalDirView {
    private final MirrorDatabases mirrorDatabases;
    private final LocalDirectories localDirectories;

    public LocalDirView(MirrorDatabases mirrorDatabases, LocalDirectories localDirectories) {
        this.mirrorDatabases = mirrorDatabases;
        this.localDirectories = localDirectories;
    }

    public Optional<String> getValue(SynchronizationEntity sync) {
        if (sync.getMirrorFsId() == null) {
            return Optional.empty();
        }
        // When no database is found for the id, the map chain yields false, so the sync is treated
        // as not being on a cloud file system.
        boolean isCloudFs = Optional.ofNullable(sync.getMirrorFsId()).map(mirrorDatabases::findByMirrorDbId).map(it -> DatabaseType.isCloudFileSystem(it.info().type())).orElse(false);
        if (isCloudFs) {
            return Optional.empty();
        }
        String path = null;
        // The branches are tested in order and the first match wins, so attachment and
        // archive-attachment types never reach the backup or table checks.
        if (sync.isAttachmentOrArchiveAttachmentType()) {
            AttachmentDirectory attachmentDirectory = localDirectories.getAttachmentDirectory(sync.getMirrorFsId(), sync.getSnowObject().getType());
            // The cast requires the snow object to implement AttachmentsSupport for these types;
            // if it does not, a ClassCastException is thrown.
            path = attachmentDirectory.getAbsolutePath(((AttachmentsSupport) sync.getSnowObject()).getLocalDir());
        } else if (sync.isBackupType()) {
            MirrorDatabaseWrapper mirrorDatabaseWrapperFs = mirrorDatabases.findByMirrorDbId(sync.getMirrorFsId());
            BackupDirectory backupDirectory = mirrorDatabaseWrapperFs.getLocalDirectory().getBackupDirectory();
            path = backupDirectory.getAbsolutePath(((SnowBackupEntity) sync.getSnowObject()).getLocalDir());
        } else if (sync.isBackupAttachmentType()) {
            MirrorDatabaseWrapper mirrorDatabaseWrapperFs = mirrorDatabases.findByMirrorDbId(sync.getMirrorFsId());
            BackupDirectory backupDirectory = mirrorDatabaseWrapperFs.getLocalDirectory().getBackupDirectory();
            // Backup attachments resolve against the backup directory, not the attachment
            // directory, while their local dir name still comes from AttachmentsSupport.
            path = backupDirectory.getAbsolutePath(((AttachmentsSupport) sync.getSnowObject()).getLocalDir());
        } else if (sync.isTableType() || sync.isViewType() || sync.isArchive()) {
            MirrorDatabaseWrapper mirrorDatabaseWrapperFs = mirrorDatabases.findByMirrorDbId(sync.getMirrorFsId());
            ReplicaDirectory replicaDirectory = mirrorDatabaseWrapperFs.getLocalDirectory().getReplicaDirectory();
            // Replica syncs are located by the mirror table name, not by a local dir field of the
            // snow object.
            path = replicaDirectory.getAbsolutePath(sync.getMirrorTableName());
        }

        // path is still null when no branch matched, which gives an empty result.
        return Optional.ofNullable(path);
    }
}
