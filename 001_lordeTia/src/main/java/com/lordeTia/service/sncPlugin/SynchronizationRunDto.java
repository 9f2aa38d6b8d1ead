/*
 * Carries one run of a synchronization as a mutable bean: fields are filled through setters and
 * read by Jackson through getters when the object is serialized. The three dates share one string
 * pattern; the counts, log and url are plain values that may stay null.
 */
package com.lordeTia.service.sncPlugin;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.lordeTia.domain.activity.ActivityLogStatus;

import java.util.Date;

/**
 * One run (activity log) of a synchronization, sent to the ServiceNow plugin. Dates are written
 * as "yyyy-MM-dd HH:mm:ss", like SynchronizationDefinitionDto's.
 */
public class SynchronizationRunDto {

    private Long id;
    /**
     * The id of the owning synchronization, separate from id, which identifies this run.
     */
    private Long synchronizationId;
    /**
     * No time zone is set in the format annotation, so the object mapper's configured time zone
     * decides how these dates are rendered.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private Date scheduledStart;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private Date start;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private Date end;
    private String startedBy;
    /**
     * Inserted, updated and deleted counts are boxed Longs, so a run without counts is sent as
     * null, not zero.
     */
    private Long inserted;
    private Long updated;
    private Long deleted;
    private String log;
    /**
     * Jackson writes the enum by its constant name unless ActivityLogStatus configures otherwise.
     */
    private ActivityLogStatus status;
    private String url;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSynchronizationId() {
        return synchronizationId;
    }

    public void setSynchronizationId(Long synchronizationId) {
        this.synchronizationId = synchronizationId;
    }

    public Date getScheduledStart() {
        return scheduledStart;
    }

    public void setScheduledStart(Date scheduledStart) {
        this.scheduledStart = scheduledStart;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public String getStartedBy() {
        return startedBy;
    }

    public void setStartedBy(String startedBy) {
        this.startedBy = startedBy;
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

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public ActivityLogStatus getStatus() {
        return status;
    }

    public void setStatus(ActivityLogStatus status) {
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
