package com.lordeTia.service.mirror.attachment;

import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.replication.impl.records_by_records.attachment.AttachmentDownloadConfig;

/**
 * Each call returns one batch of a table's attachment rows, positioned by lastBatch and shaped by
 * downloadConfig.
 */
public interface AttachmentDataProvider {

    RecordList downloadAttachments(String tableName, LastBatch lastBatch, AttachmentDownloadConfig downloadConfig);

    record LastBatch(String sysId, String attachmentId, Integer position) {
    }

}
