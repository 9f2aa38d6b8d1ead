/*
 * Implements LocalDirectory with no file system behind it: each of its five methods returns null,
 * getAttachmentDirectory included for any type. Callers therefore get null instead of the
 * LordeTiaException that LocalDirectoryImpl throws for unsupported types.
 */
package com.lordeTia.service.mirror.local;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.archive.ArchiveDirectory;
import com.lordeTia.service.mirror.attachment.AttachmentDirectory;
import com.lordeTia.service.mirror.backup.BackupDirectory;
import com.lordeTia.service.mirror.replica.ReplicaDirectory;

public class LocalDirectoryNoop implements LocalDirectory {
    @Override
    public String getAbsolutePath(String localDir) {
        return null;
    }

    @Override
    public AttachmentDirectory getAttachmentDirectory(SnowEntityDefinitionType type) {
        return null;
    }

    @Override
    public BackupDirectory getBackupDirectory() {
        return null;
    }

    @Override
    public ReplicaDirectory getReplicaDirectory() {
        return null;
    }

    @Override
    public ArchiveDirectory getArchiveDirectory() {
        return null;
    }

}
