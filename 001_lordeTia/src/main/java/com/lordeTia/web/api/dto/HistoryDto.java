/*
 * Describes one synchronization run for the history API. It holds the result, start and end times,
 * who started the run, and two sets of insert, update and delete counts. Jackson writes the
 * properties in the fixed order the annotation gives and formats both dates as minute-precision
 * strings. It also adds a derived total through getTotal.
 */
package com.lordeTia.web.api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Date;

@JsonPropertyOrder(value = {"id", "result", "start", "end", "startedBy", "duration", "toInsert", "toUpdate", "toDelete",
                            "inserted", "updated", "deleted", "total", "logId"})
public class HistoryDto {
    private Long id;
    private SynchronizationHistoryStatusDto result;
    // Seconds and milliseconds are dropped in the JSON. The pattern names no zone, so Jackson's
    // configured default time zone, UTC unless changed, is used for both dates.
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm")
    private Date start;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm")
    private Date end;
    private String startedBy;
    // All count fields are boxed and start as null until set.
    private Long toInsert;
    private Long toUpdate;
    private Long toDelete;
    private Long inserted;
    private Long updated;
    private Long deleted;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public SynchronizationHistoryStatusDto getResult() {
        return result;
    }

    public void setResult(SynchronizationHistoryStatusDto result) {
        this.result = result;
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

    public Long getToInsert() {
        return toInsert;
    }

    public void setToInsert(Long toInsert) {
        this.toInsert = toInsert;
    }

    public Long getInserted() {
        return inserted;
    }

    public void setInserted(Long inserted) {
        this.inserted = inserted;
    }

    public Long getToUpdate() {
        return toUpdate;
    }

    public void setToUpdate(Long toUpdate) {
        this.toUpdate = toUpdate;
    }

    public Long getUpdated() {
        return updated;
    }

    public void setUpdated(Long updated) {
        this.updated = updated;
    }

    public Long getToDelete() {
        return toDelete;
    }

    public void setToDelete(Long toDelete) {
        this.toDelete = toDelete;
    }

    public Long getDeleted() {
        return deleted;
    }

    public void setDeleted(Long deleted) {
        this.deleted = deleted;
    }

    public Long getTotal(){
        // Sums only inserted, updated and deleted. For example, 5, 2 and 1 give 8. Auto-unboxing
        // throws NullPointerException if any of the three is null, and since Jackson calls this
        // getter when writing the DTO, serialization then fails too.
        return inserted + updated + deleted;
    }
}
