/*
 * Finds the mirror database by id and asks its local directory for the attachment directory, so
 * each lookup goes through MirrorDatabases and then a LocalDirectory.
 */
package com.lordeTia.service.mirror.local;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.attachment.AttachmentDirectory;

import org.springframework.stereotype.Component;

@Component
public class LocalDirectoriesImpl implements LocalDirectories {

    private final MirrorDatabases mirrorDatabases;

    public LocalDirectoriesImpl(MirrorDatabases mirrorDatabases) {
        this.mirrorDatabases = mirrorDatabases;
    }

    @Override
    public AttachmentDirectory getAttachmentDirectory(Long mirrorFsId, SnowEntityDefinitionType type) {
        // The result for an unsupported type depends on which LocalDirectory the mirror holds:
        // LocalDirectoryImpl throws LordeTiaException, while LocalDirectoryNoop returns null.
        return mirrorDatabases.findByMirrorDbId(mirrorFsId)
                .getLocalDirectory()
                .getAttachmentDirectory(type);
    }
}
