/*
 * Holds two nullable delete counts, deletedCountFromSysAudit and deletedCountFromSysArchiveLog,
 * and reports their sum; ZERO holds 0 in both.
 */
package com.lordeTia.service.mirror;

import com.lordeTia.util.lang.NumberUtils;

public class DeletedCount {

    public static final DeletedCount ZERO = new DeletedCount(0L, 0L);

    private final Long deletedCountFromSysAudit;

    private final Long deletedCountFromSysArchiveLog;

    public DeletedCount(Long deletedCountFromSysAudit, Long deletedCountFromSysArchiveLog) {
        this.deletedCountFromSysAudit = deletedCountFromSysAudit;
        this.deletedCountFromSysArchiveLog = deletedCountFromSysArchiveLog;
    }


    public Long getDeletedCountFromSysAudit() {
        return deletedCountFromSysAudit;
    }

    public Long getDeletedCountFromSysArchiveLog() {
        return deletedCountFromSysArchiveLog;
    }

    /**
     * Either field may be null. The sum goes through NumberUtils.nullSafeLongAdd rather than plain
     * unboxing, which would throw NullPointerException on null.
     */
    public long getTotal() {
        return NumberUtils.nullSafeLongAdd(deletedCountFromSysAudit, deletedCountFromSysArchiveLog);
    }

}
