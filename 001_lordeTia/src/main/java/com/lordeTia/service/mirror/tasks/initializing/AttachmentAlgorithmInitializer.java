/*
 * Picks the attachment algorithm for a synchronization: syncs of no attachment type always get
 * AUTO, and all others use the algorithm stored in their options.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.AttachmentsAlgorithm;

import org.springframework.stereotype.Component;

@Component
public class AttachmentAlgorithmInitializer {

    public AttachmentsAlgorithm init(final SynchronizationEntity sync) {
        if (!sync.isAnyAttachmentType()) {
            return AttachmentsAlgorithm.AUTO;
        }
        return sync.getOptions().getAttachmentAlgorithm();
    }
}
