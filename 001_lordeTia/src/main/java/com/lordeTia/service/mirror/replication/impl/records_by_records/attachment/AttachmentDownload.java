/*
 * Shared contract for the attachment download variants: each takes the keys, the config and the
 * per-key expected sizes, and returns a future that completes when its download loop ends.
 */
package com.lordeTia.service.mirror.replication.impl.records_by_records.attachment;

import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.mirror.replication.ReplicationContext;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface AttachmentDownload {
    CompletableFuture<Void> download(
            String batchId,
            Keys attachmentKeys,
            AttachmentDownloadConfig config,
            ReplicationContext ctx,
            List<Integer> expectedSizeInBytes
    );
}
