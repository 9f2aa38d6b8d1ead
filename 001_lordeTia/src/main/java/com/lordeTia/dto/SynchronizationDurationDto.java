package com.lordeTia.dto;

import com.lordeTia.domain.activity.ActivityLogStatus;

import java.util.Date;

/**
 * Start, duration and status of one run of a synchronization, for the duration chart. Built by the
 * "ActivityLogEntity.getDurationOfSynchronization" query; a run without an end date (still running)
 * lasts until now.
 */
public class SynchronizationDurationDto {

    private final Date startDate;
    private final Date endDate;
    private final ActivityLogStatus status;

    public SynchronizationDurationDto(Date startDate, Date endDate, ActivityLogStatus status) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.status = status;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * The run's length as a Date counted from the epoch, so getTime() gives the milliseconds.
     */
    public Date getDuration() {
        if (startDate == null) {
            return new Date(0);
        }
        long end = endDate != null ? endDate.getTime() : System.currentTimeMillis();
        return new Date(Math.max(end - startDate.getTime(), 0));
    }

    public ActivityLogStatus getStatus() {
        return status;
    }
}
