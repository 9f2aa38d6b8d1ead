/*
 * Immutable tally of synchronizations. It holds table, view, attachment, backup and
 * backup-attachment counts, a total, and a failure count, all reported together through toString.
 */
package com.lordeTia.dto;

public class SyncsCount {

    private final Long totalCount;
    
    private final Long tableCount;
    
    private final Long viewCount;
    
    private final Long attachmentCount;
    
    private final Long backupCount;
    
    private final Long backupAttachmentCount;
    
    private final Long failedCount;

    public SyncsCount(Long totalCount, Long tableCount, Long viewCount, Long attachmentCount, Long backupCount, Long backupAttachmentCount, Long failedCount) {
        this.totalCount = totalCount;
        this.tableCount = tableCount;
        this.viewCount = viewCount;
        this.attachmentCount = attachmentCount;
        this.backupCount = backupCount;
        this.backupAttachmentCount = backupAttachmentCount;
        this.failedCount = failedCount;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public Long getTableCount() {
        return tableCount;
    }

    public Long getViewCount() {
        return viewCount;
    }

    public Long getAttachmentCount() {
        return attachmentCount;
    }

    public Long getFailedCount() {
        return failedCount;
    }

    @Override
    public String toString() {
        // Example: the values 10, 4, 3, 2, 1, 0, 1 render as "10 syncs (T=4, V=3, A=2, B=1, BA=0),
        // 1 failed"; a null count prints as "null".
        return String.format(
                "%d syncs (T=%d, V=%d, A=%d, B=%d, BA=%d), %d failed", totalCount, tableCount, viewCount, attachmentCount, backupCount, backupAttachmentCount, failedCount
        );
    }
}
