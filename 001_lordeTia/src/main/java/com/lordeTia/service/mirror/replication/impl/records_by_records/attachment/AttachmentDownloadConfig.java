/*
 * Holds the per-run download settings: row ordering, the maximum number of items per batch and the
 * byte cap for batched API calls. fromGlobalConfig copies all three from the global attachment
 * replication config.
 */
package com.lordeTia.service.mirror.replication.impl.records_by_records.attachment;

import com.lordeTia.service.mirror.replication.impl.attachments.config.GlobalAttachmentReplicationConfig;
import com.lordeTia.service.mirror.replication.impl.attachments.config.OrderByColumns;

public record AttachmentDownloadConfig(OrderByColumns orderByColumns, int batchSize, int maxBatchSizeBytes) {
    public static AttachmentDownloadConfig fromGlobalConfig(GlobalAttachmentReplicationConfig globalConfig) {
        return new AttachmentDownloadConfig(
                globalConfig.getOrderByColumns(),
                globalConfig.numberOfAttachmentChunksInBatch(),
                globalConfig.attachmentApiMaxSizeBytes()
        );
    }
}
