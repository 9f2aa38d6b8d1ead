package com.lordeTia.service.mirror.attachment;

import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.replication.impl.records_by_records.attachment.AttachmentDownloadConfig;

/**
 * Each call returns one batch of the attachment rows for the given keys, positioned by lastBatch
 * and shaped by downloadConfig.
 */
public interface AttachmentDataProvider {

    RecordList downloadAttachments(String commaSeparatedAttachmentKeys, LastBatch lastBatch, AttachmentDownloadConfig downloadConfig);

    record LastBatch(String sysId, String attachmentId, Integer position) {
    }

}
