/*
 * Record of one worker task: its sync, log id, details text and when it was queued and started,
 * plus a status that can change while the task runs. toString renders the record for the monitor's
 * dump.
 */
package com.lordeTia.service.mirror.replication.async.monitoring;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class ThreadDetails {

    private final Long syncId;
    private final String syncName;
    private final String details;
    private final Long logId;
    private final LocalDateTime queuedOn;
    private final LocalDateTime startedOn;
    /**
     * Volatile, so a status set by the worker thread is seen by the threads that print this
     * record.
     */
    private volatile Status status = Status.RUNNING;

    public ThreadDetails(Long syncId, String syncName, String details, Long logId, LocalDateTime queuedOn, LocalDateTime startedOn) {
        this.syncId = syncId;
        this.syncName = syncName;
        // Null details become an empty string, so toString can test isEmpty without a null check.
        this.details = details != null ? details : "";
        this.logId = logId;
        this.queuedOn = queuedOn;
        this.startedOn = startedOn;
    }

    public Long getSyncId() {
        return syncId;
    }

    public String getSyncName() {
        return syncName;
    }

    public Long getLogId() {
        return logId;
    }

    public LocalDateTime getStartedOn() {
        return startedOn;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // The queue wait spans queuedOn to startedOn, and the run time spans startedOn to now. For
        // example, a task queued at 10:00:00.000 and started at 10:00:01.500 gives
        // queuedFor=00:00:01.500.
        long queueToStartDurationMillis = Duration.between(queuedOn, startedOn).toMillis();
        long durationInMillis = Duration.between(startedOn, LocalDateTime.now()).toMillis();
        // Days are folded into hours, so 25 hours prints as 25:00:00.000, and the status prints in
        // lowercase, such as waiting_for_dp.
        return "{" + "sync_" + syncId + "='" + syncName + '\'' +
                ", logId=" + logId +
                ", queuedFor=" + DurationFormatUtils.formatDuration(queueToStartDurationMillis, "HH:mm:ss.SSS") +
                ", started=" + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").format(startedOn) +
                ", duration=" + DurationFormatUtils.formatDuration(durationInMillis, "HH:mm:ss.SSS") +
                ", status=" + status.name().toLowerCase() +
                (!details.isEmpty() ? ", details=" + details : "") +
                '}';
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public enum Status {
        RUNNING,
        WAITING_FOR_DP,
        FINISHED
    }
}
