/*
 * Holds the progress snapshot of one synchronization that the ajax endpoints return as JSON; other
 * code builds it and fills it through its setters. Counts of inserted, updated and deleted records
 * sit beside run flags, status values, dates and precomputed bar percentages. The two static
 * helpers turn raw numbers into whole percentages between 0 and 100 for those bar fields. Nothing
 * is derived inside an instance, so each getter returns exactly what its setter last stored.
 */
package com.lordeTia.web.ajax;

import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.activity.MigrationStatus;

import java.util.Date;

public class SynchronizationProgress {

    private Long synchronizationId;

    /**
     * enabled, waiting and running are independent primitives; nothing here stops more than one of
     * them being true at the same time.
     */
    private boolean enabled;

    private boolean waiting;

    private boolean running;

    /**
     * The primitive counters default to zero and never serialize as null, unlike the wrapper-typed
     * fields further down.
     */
    private long insertedCount;

    private long updatedCount;

    private long deletedCount;

    private long totalProcessed;

    /**
     * Wrapper type, so it stays null until set, while totalProcessed defaults to zero.
     */
    private Long totalToProcess;

    private ActivityLogStatus status;

    private MigrationStatus migrationStatus;

    private Date startDate;

    private Date endDate;

    private Date nextStart;

    private Date serverTime;

    private Long lastLogId;

    /**
     * Boolean wrapper, so it has three states: null when never set, true, or false.
     */
    private Boolean cancelRequested;

    /**
     * Byte fits the 0 to 100 results of the static helpers below; this and the other bar and
     * processed percentages stay null until set.
     */
    private Byte totalBarInsertedPercentage;

    private Byte totalBarUpdatedPercentage;

    private Byte totalBarDeletedPercentage;

    private Byte actualBarInsertedPercentage;

    private Byte actualBarUpdatedPercentage;

    private Byte actualBarDeletedPercentage;

    private Byte processedPercentage;

    public Long getSynchronizationId() {
        return synchronizationId;
    }

    public void setSynchronizationId(Long synchronizationId) {
        this.synchronizationId = synchronizationId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getInsertedCount() {
        return insertedCount;
    }

    public void setInsertedCount(long insertedCount) {
        this.insertedCount = insertedCount;
    }

    public long getUpdatedCount() {
        return updatedCount;
    }

    public void setUpdatedCount(long updatedCount) {
        this.updatedCount = updatedCount;
    }

    public long getDeletedCount() {
        return deletedCount;
    }

    public void setDeletedCount(long deletedCount) {
        this.deletedCount = deletedCount;
    }

    public long getTotalProcessed() {
        return totalProcessed;
    }

    public void setTotalProcessed(long totalProcessed) {
        this.totalProcessed = totalProcessed;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getNextStart() {
        return nextStart;
    }

    public void setNextStart(Date nextStart) {
        this.nextStart = nextStart;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public MigrationStatus getMigrationStatus() {
        return migrationStatus;
    }

    public void setMigrationStatus(MigrationStatus migrationStatus) {
        this.migrationStatus = migrationStatus;
    }

    public ActivityLogStatus getStatus() {
        return status;
    }

    public void setStatus(ActivityLogStatus status) {
        this.status = status;
    }

    public Date getServerTime() {
        return serverTime;
    }

    public void setServerTime(Date serverTime) {
        this.serverTime = serverTime;
    }

    public Long getLastLogId() {
        return lastLogId;
    }

    public void setLastLogId(Long lastLogId) {
        this.lastLogId = lastLogId;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public Boolean getCancelRequested() {
        return cancelRequested;
    }

    public void setCancelRequested(Boolean cancelRequested) {
        this.cancelRequested = cancelRequested;
    }

    public Byte getTotalBarInsertedPercentage() {
        return totalBarInsertedPercentage;
    }

    public void setTotalBarInsertedPercentage(Byte totalBarInsertedPercentage) {
        this.totalBarInsertedPercentage = totalBarInsertedPercentage;
    }

    public Byte getTotalBarUpdatedPercentage() {
        return totalBarUpdatedPercentage;
    }

    public void setTotalBarUpdatedPercentage(Byte totalBarUpdatedPercentage) {
        this.totalBarUpdatedPercentage = totalBarUpdatedPercentage;
    }

    public Byte getTotalBarDeletedPercentage() {
        return totalBarDeletedPercentage;
    }

    public void setTotalBarDeletedPercentage(Byte totalBarDeletedPercentage) {
        this.totalBarDeletedPercentage = totalBarDeletedPercentage;
    }

    public Byte getActualBarInsertedPercentage() {
        return actualBarInsertedPercentage;
    }

    public void setActualBarInsertedPercentage(Byte actualBarInsertedPercentage) {
        this.actualBarInsertedPercentage = actualBarInsertedPercentage;
    }

    public Byte getActualBarUpdatedPercentage() {
        return actualBarUpdatedPercentage;
    }

    public void setActualBarUpdatedPercentage(Byte actualBarUpdatedPercentage) {
        this.actualBarUpdatedPercentage = actualBarUpdatedPercentage;
    }

    public Byte getActualBarDeletedPercentage() {
        return actualBarDeletedPercentage;
    }

    public void setActualBarDeletedPercentage(Byte actualBarDeletedPercentage) {
        this.actualBarDeletedPercentage = actualBarDeletedPercentage;
    }

    public Byte getProcessedPercentage() {
        return processedPercentage;
    }

    public void setProcessedPercentage(Byte processedPercentage) {
        this.processedPercentage = processedPercentage;
    }

    public Long getTotalToProcess() {
        return totalToProcess;
    }

    public void setTotalToProcess(Long totalToProcess) {
        this.totalToProcess = totalToProcess;
    }

    /**
     * Clamps a raw value into 0 to 100 without any scaling: null becomes 0, -5 becomes 0, 42 stays
     * 42 and 150 becomes 100. Narrowing to byte happens after clamping, so the result always fits.
     */
    public static Byte convertToPercentage(Long number) {
        // The ternary unboxes number to long, and Math.clamp(long, int, int) then returns an int
        // already inside the range.
        return (byte) Math.clamp(number == null ? 0 : number, 0, 100);
    }

    /**
     * Gives the integer share of processedCount in totalCount, truncated toward zero: 30 of 120
     * gives 3000 / 120 = 25, and 1 of 3 gives 33.
     */
    public static Byte toPercentage(long processedCount, long totalCount) {
        // A zero or negative total returns 0 before dividing, since division by zero would throw
        // ArithmeticException.
        if (totalCount <= 0) {
            return (byte)0;
        }
        // Clamping caps overshoot, so 150 of 100 reports 100, and a negative count reports 0.
        return (byte) Math.clamp(processedCount * 100 / totalCount, 0, 100);
    }

}
