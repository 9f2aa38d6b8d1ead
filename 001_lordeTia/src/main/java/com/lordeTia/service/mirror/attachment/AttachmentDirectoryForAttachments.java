/*
 * Attachment directory that serves only the ATTACHMENT entity type, compared by identity, so any
 * other object, null included, is declined; every file operation comes from
 * AbstractAttachmentDirectory.
 */
package com.lordeTia.service.mirror.attachment;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.logger.file.DirectoryPathNormalizer;

public class AttachmentDirectoryForAttachments extends AbstractAttachmentDirectory {

    public AttachmentDirectoryForAttachments(String dirPath, DirectoryPathNormalizer directoryPathNormalizer) {
        super(dirPath, directoryPathNormalizer);
    }

    @Override
    public boolean supports(Object type) {
        return type == SnowEntityDefinitionType.ATTACHMENT;
    }

}
