/*
 * Exposes global attachment replication settings bound from Spring properties, each with a
 * default.
 */
package com.lordeTia.service.mirror.replication.impl.attachments.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class GlobalAttachmentReplicationConfig {
    private OrderByColumns orderByColumns;

    @Value("${serviceNow.number.of.attachment.chunks:100}")
    private int numberOfAttachmentChunksInBatch;

    /**
     * The default of 524288 bytes equals 512 KiB.
     */
    @Value("${lordeTia.attachment.attachmentApi.batch.maxSizeBytes:524288}")
    private int attachmentApiMaxSizeBytes;

    public OrderByColumns getOrderByColumns() {
        return orderByColumns;
    }

    public int numberOfAttachmentChunksInBatch() {
        return numberOfAttachmentChunksInBatch;
    }

    /**
     * The order-by text is converted once at injection. An empty or unrecognised value becomes
     * POSITION_AND_SYS_ID.
     */
    @Value("${lordeTia.attachment.sysAttachmentDoc.orderBy:}")
    public void setOrderByColumns(String orderByColumns) {
        this.orderByColumns = OrderByColumns.from(orderByColumns);
    }

    public int attachmentApiMaxSizeBytes() {
        return attachmentApiMaxSizeBytes;
    }
}
