/*
 * An immutable holder that pairs a synchronization id with an activity log id and that log's start
 * date. All three fields are set only by the constructor.
 */
package com.lordeTia.dto;

import java.util.Date;

public class LogToKeep {

    private final Long syncId;
    private final Long activityLogId;
    private final Date startDate;

    public LogToKeep(Long syncId, Long activityLogId, Date startDate) {
        this.syncId = syncId;
        this.activityLogId = activityLogId;
        this.startDate = startDate;
    }

    public Long getSyncId() {
        return syncId;
    }

    public Long getActivityLogId() {
        return activityLogId;
    }

    /**
     * Returns the stored Date object itself, so changes made to it are seen by this holder.
     */
    public Date getStartDate() {
        return startDate;
    }

}
