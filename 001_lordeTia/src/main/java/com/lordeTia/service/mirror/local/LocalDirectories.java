/*
 * Declares the lookup that returns one mirror's attachment directory for a given entity definition
 * type.
 */
package com.lordeTia.service.mirror.local;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.attachment.AttachmentDirectory;

public interface LocalDirectories {
    AttachmentDirectory getAttachmentDirectory(Long mirrorFsId, SnowEntityDefinitionType type);
}
