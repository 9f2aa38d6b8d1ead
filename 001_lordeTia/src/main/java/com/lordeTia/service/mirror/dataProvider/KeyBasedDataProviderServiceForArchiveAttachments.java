/*
 * Matches archive attachments and takes all its fetching from the shared attachments base class.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.lordeTia.domain.snow.SnowArchiveAttachmentEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;

import org.springframework.stereotype.Component;

@Component("keyBasedDataProviderServiceForArchiveAttachments")
public class KeyBasedDataProviderServiceForArchiveAttachments extends AbstractKeyBasedDataProviderServiceForAttachments {
    @Override
    public boolean supports(Object type) {
        // Accepts either an archive attachment entity or the ARCHIVE_ATTACHMENT constant.
        return type instanceof SnowArchiveAttachmentEntity ||
               type == SnowEntityDefinitionType.ARCHIVE_ATTACHMENT;
    }
}
