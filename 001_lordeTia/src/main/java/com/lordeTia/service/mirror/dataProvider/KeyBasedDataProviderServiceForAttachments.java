/*
 * Matches plain attachments, by entity instance or by the ATTACHMENT definition type, with
 * fetching inherited from the attachments base class.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.lordeTia.domain.snow.SnowAttachmentEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;

import org.springframework.stereotype.Component;

@Component("keyBasedDataProviderServiceForAttachments")
public class KeyBasedDataProviderServiceForAttachments extends AbstractKeyBasedDataProviderServiceForAttachments {
    @Override
    public boolean supports(Object type) {
        return type instanceof SnowAttachmentEntity ||
                type == SnowEntityDefinitionType.ATTACHMENT;
    }

}
