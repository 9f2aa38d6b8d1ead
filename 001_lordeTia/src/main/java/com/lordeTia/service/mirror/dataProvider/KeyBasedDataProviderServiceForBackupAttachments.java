/*
 * Matches backup attachments, by entity instance or by the BACKUP_ATTACHMENT definition type, with
 * fetching inherited from the attachments base class.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.lordeTia.domain.snow.SnowBackupAttachmentEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;

import org.springframework.stereotype.Component;

@Component("keyBasedDataProviderServiceForBackupAttachments")
public class KeyBasedDataProviderServiceForBackupAttachments extends AbstractKeyBasedDataProviderServiceForAttachments {

    @Override
    public boolean supports(Object type) {
        return type instanceof SnowBackupAttachmentEntity ||
               type == SnowEntityDefinitionType.BACKUP_ATTACHMENT;
    }
}
