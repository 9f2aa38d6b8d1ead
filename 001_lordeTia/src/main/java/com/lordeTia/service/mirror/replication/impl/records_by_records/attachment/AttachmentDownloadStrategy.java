/*
 * Chooses which attachment download implementation to use for a synchronization, based on the API
 * type and the attachment API properties. getStrategy makes the decision as an enum, and get maps
 * that enum to one of three injected beans. The qualifiers match Spring's default bean names for
 * the three @Component download classes.
 */
package com.lordeTia.service.mirror.replication.impl.records_by_records.attachment;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.ws.impl.ApiType;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AttachmentDownloadStrategy {
    private final AttachmentDownload attachmentApiAttachmentDownload;
    private final AttachmentDownload sysAttachmentDocAttachmentDownload;
    private final AttachmentDownload attachmentApiBatchedAttachmentDownload;
    private final AttachmentApiProperties props;

    public AttachmentDownloadStrategy(
            @Qualifier("attachmentApiAttachmentDownload") AttachmentDownload attachmentApiAttachmentDownload,
            @Qualifier("attachmentApiBatchedAttachmentDownload") AttachmentDownload attachmentApiBatchedAttachmentDownload,
            @Qualifier("sysAttachmentDocAttachmentDownload") AttachmentDownload sysAttachmentDocAttachmentDownload,
            AttachmentApiProperties attachmentApiProperties
    ) {
        this.attachmentApiAttachmentDownload = attachmentApiAttachmentDownload;
        this.attachmentApiBatchedAttachmentDownload = attachmentApiBatchedAttachmentDownload;
        this.sysAttachmentDocAttachmentDownload = sysAttachmentDocAttachmentDownload;
        this.props = attachmentApiProperties;
    }

    public AttachmentDownload get(SynchronizationEntity sync) {
        // The switch covers every DownloadStrategy constant with no default, so adding a constant
        // stops this from compiling until a matching case is added.
        return switch (getStrategy(sync)) {
            case ATTACHMENT_API -> attachmentApiAttachmentDownload;
            case ATTACHMENT_API_BATCHED -> attachmentApiBatchedAttachmentDownload;
            case SYS_ATTACHMENT_DOC -> sysAttachmentDocAttachmentDownload;
        };
    }

    public DownloadStrategy getStrategy(SynchronizationEntity sync) {
        // The API type is read first, so an unknown type value throws even when the attachment API
        // is switched off.
        var apiType = props.getApiType();

        if (apiType == ApiType.SOAP ||
                !props.isEnabled() ||
                !props.isEnabledForTable(sync.getSnowObject().getName())

        ) {
            return DownloadStrategy.SYS_ATTACHMENT_DOC;
        }
        else if (apiType == ApiType.REST) {
            return DownloadStrategy.ATTACHMENT_API;
        }
        else if (props.isBatchingEnabled()) {
            return DownloadStrategy.ATTACHMENT_API_BATCHED;
        }
        else {
            return DownloadStrategy.ATTACHMENT_API;
        }
    }

    public enum DownloadStrategy {
        SYS_ATTACHMENT_DOC,
        ATTACHMENT_API,
        ATTACHMENT_API_BATCHED;
    }
}
