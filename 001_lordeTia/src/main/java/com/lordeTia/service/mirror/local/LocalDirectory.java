/*
 * Describes a mirror's local file-system layout: resolving paths against a root, and handing out
 * the attachment, backup, replica and archive directory objects used by the mirror services.
 */
package com.lordeTia.service.mirror.local;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.archive.ArchiveDirectory;
import com.lordeTia.service.mirror.attachment.AttachmentDirectory;
import com.lordeTia.service.mirror.backup.BackupDirectory;
import com.lordeTia.service.mirror.replica.ReplicaDirectory;

public interface LocalDirectory {
    String getAbsolutePath(String localDir);

    AttachmentDirectory getAttachmentDirectory(SnowEntityDefinitionType type);
    BackupDirectory getBackupDirectory();
    ReplicaDirectory getReplicaDirectory();
    ArchiveDirectory getArchiveDirectory();
}
