/*
 * Holds a sync's folder and file naming strategies for attachments. preProcess only looks at the
 * file strategy.
 */
package com.lordeTia.service.mirror.attachment;

import com.lordeTia.domain.synchronization.options.AttachmentsDirNamingStrategy;
import com.lordeTia.domain.synchronization.options.AttachmentsFileNamingStrategy;

public record AttachmentNames(AttachmentsDirNamingStrategy dirNamingStrategy,
                               AttachmentsFileNamingStrategy fileNamingStrategy) {

    /**
     * Only SYS_ID_AND_FILE_NAME prefixes the name with "<sysId>_". Every other strategy returns
     * fileName unchanged.
     */
    public String preProcess(String fileName, String sysId) {
        if (fileNamingStrategy() == AttachmentsFileNamingStrategy.SYS_ID_AND_FILE_NAME) {
            return sysId + "_" + fileName;
        }
        return fileName;
    }

}
