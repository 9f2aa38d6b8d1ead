/*
 * Holds a synchronization's status for the API: the status type, when and by whom the last run
 * started, the latest history id, the duration as millis and as text, and the planned and applied
 * insert, update and delete counts. Ids and counts are boxed Longs, so an unset value stays null.
 * This class writes such a value as null, while its NullIgnoring subclass leaves it out.
 */
package com.lordeTia.web.api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

/**
 * Status of a synchronization over the API, from its last run: when and by whom it started, how
 * long it took (in millis and formatted) and the planned ("to") and applied record counts.
 */
public class SynchronizationStatusDto {
    private SynchronizationStatusTypeDto status;
    // Written with minute precision, like the history dates.
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm")
    private Date startedOn;
    private String startedBy;
    private Long latestHistoryId;
    /**
     * The duration is carried twice, durationInMillis as a number and duration as ready-made text.
     * Nothing here keeps the two in step, so whoever fills one must fill the other.
     */
    private Long durationInMillis;
    private String duration;
    /**
     * The to* fields hold the planned counts, and inserted, updated and deleted hold the applied
     * ones. For example, a run that planned 10 inserts and has applied 7 reports toInsert 10 and
     * inserted 7.
     */
    private Long toInsert;
    private Long toUpdate;
    private Long toDelete;
    private Long inserted;
    private Long updated;
    private Long deleted;

    public SynchronizationStatusTypeDto getStatus() {
        return status;
    }

    public void setStatus(SynchronizationStatusTypeDto status) {
        this.status = status;
    }

    public Date getStartedOn() {
        return startedOn;
    }

    /**
     * Date is mutable and stored as passed, so any later change the caller makes to that object
     * shows up here.
     */
    public void setStartedOn(Date startedOn) {
        this.startedOn = startedOn;
    }

    public String getStartedBy() {
        return startedBy;
    }

    public void setStartedBy(String startedBy) {
        this.startedBy = startedBy;
    }

    public Long getLatestHistoryId() {
        return latestHistoryId;
    }

    public void setLatestHistoryId(Long latestHistoryId) {
        this.latestHistoryId = latestHistoryId;
    }

    public Long getDurationInMillis() {
        return durationInMillis;
    }

    public void setDurationInMillis(Long durationInMillis) {
        this.durationInMillis = durationInMillis;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public Long getToInsert() {
        return toInsert;
    }

    public void setToInsert(Long toInsert) {
        this.toInsert = toInsert;
    }

    public Long getToUpdate() {
        return toUpdate;
    }

    public void setToUpdate(Long toUpdate) {
        this.toUpdate = toUpdate;
    }

    public Long getToDelete() {
        return toDelete;
    }

    public void setToDelete(Long toDelete) {
        this.toDelete = toDelete;
    }

    public Long getInserted() {
        return inserted;
    }

    public void setInserted(Long inserted) {
        this.inserted = inserted;
    }

    public Long getUpdated() {
        return updated;
    }

    public void setUpdated(Long updated) {
        this.updated = updated;
    }

    public Long getDeleted() {
        return deleted;
    }

    public void setDeleted(Long deleted) {
        this.deleted = deleted;
    }
}
