/*
 * Builds the AttachmentNames pair, a directory naming strategy and a file naming strategy, for a
 * synchronization. Both strategies are resolved the same way. Syncs of no attachment type get a
 * fixed default. An explicit value in the sync options is used as is. The SYSTEM value is replaced
 * by asking the system-wide config, keyed by the sync's entity id.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.AttachmentsDirNamingStrategy;
import com.lordeTia.domain.synchronization.options.AttachmentsFileNamingStrategy;
import com.lordeTia.service.mirror.attachment.AttachmentNames;
import com.lordeTia.service.mirror.attachment.AttachmentNamesSystemWideConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentNamingInitializer {

    private final AttachmentNamesSystemWideConfig systemWideConfig;

    @Autowired
    public AttachmentNamingInitializer(final AttachmentNamesSystemWideConfig attachmentNamesSystemWideConfig) {
        this.systemWideConfig = attachmentNamesSystemWideConfig;
    }

    public AttachmentNames init(final SynchronizationEntity sync) {
        return new AttachmentNames(dirNamingStrategy(sync), fileNamingStrategy(sync));
    }

    private AttachmentsDirNamingStrategy dirNamingStrategy(final SynchronizationEntity sync) {
        // Syncs of no attachment type never read their options here and always get SYS_ID folders.
        if (!sync.isAnyAttachmentType()) {
            return AttachmentsDirNamingStrategy.SYS_ID;
        }
        final AttachmentsDirNamingStrategy strategy;
        // SYSTEM is never returned from here. It becomes SYS_ID when the system-wide config says
        // to use the sys id as folder name for this entity, and COLUMN otherwise.
        if (sync.getOptions().getAttachmentsDirNamingStrategy() == AttachmentsDirNamingStrategy.SYSTEM) {
            strategy = systemWideConfig.useSysIdAsFolderName(sync.getEntityId())
                    ? AttachmentsDirNamingStrategy.SYS_ID
                    : AttachmentsDirNamingStrategy.COLUMN;
        } else {
            strategy = sync.getOptions().getAttachmentsDirNamingStrategy();
        }
        return strategy;
    }

    private AttachmentsFileNamingStrategy fileNamingStrategy(final SynchronizationEntity sync) {
        if (!sync.isAnyAttachmentType()) {
            return AttachmentsFileNamingStrategy.FILE_NAME;
        }
        final AttachmentsFileNamingStrategy strategy;
        // In the same way, SYSTEM becomes SYS_ID_AND_FILE_NAME when the system-wide config says to
        // prefix file names with the sys id, and FILE_NAME otherwise.
        if (sync.getOptions().getAttachmentsFileNamingStrategy() == AttachmentsFileNamingStrategy.SYSTEM) {
            strategy = systemWideConfig.prefixFileNamesWithSysId(sync.getEntityId())
                    ? AttachmentsFileNamingStrategy.SYS_ID_AND_FILE_NAME
                    : AttachmentsFileNamingStrategy.FILE_NAME;
        } else {
            strategy = sync.getOptions().getAttachmentsFileNamingStrategy();
        }
        return strategy;
    }
}
