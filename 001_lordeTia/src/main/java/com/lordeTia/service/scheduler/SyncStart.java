/*
 * Records how one synchronization run started: mode, starter, scheduled and actual start,
 * sync-from date and the execution types. `SyncStartFactory` builds it from the job context. Every
 * field is final except `scheduledSyncFromOffset`, which has a setter. `Mode` pairs each run mode
 * with the key of its job parameter.
 */
package com.lordeTia.service.scheduler;

import com.lordeTia.domain.synchronization.LoadExecutionType;

import java.util.Date;

/**
 * Contains runtime information about the synchronization mode and execution type of a synchronization
 */
public class SyncStart {

    private final Mode mode; // The execution mode of a synchronization
    /**
     * The only non-final field, so it can be changed after construction through
     * `setScheduledSyncFromOffset`.
     */
    private Integer scheduledSyncFromOffset; // The sync-from offset in minutes of the scheduled synchronization

    public String getStartedBy() {
        return startedBy;
    }

    private final String startedBy;
    private final Date scheduledStart;
    private final Date startedAt;
    private final Date syncFrom;

    private final ExecutionType executionType;

    public SyncStart(Mode mode, Integer scheduledSyncFromOffset, String startedBy, Date scheduledStart, Date startedAt, Date syncFrom, ExecutionType executionType) {
        this.mode = mode;
        this.scheduledSyncFromOffset = scheduledSyncFromOffset;
        this.startedBy = startedBy;
        this.scheduledStart = scheduledStart;
        this.startedAt = startedAt;
        this.syncFrom = syncFrom;
        this.executionType = executionType;
    }

    /**
     * Uses `startedAt` for both the scheduled and actual start. Mode, offset and `syncFrom` are
     * null, and `ExecutionType` holds two null types. So `isDisplayValueSync` and
     * `isConsistencyCheckSync` both return false for such an instance.
     */
    public SyncStart(String startedBy, Date startedAt) {
        this(null, null, startedBy, startedAt, startedAt, null, new ExecutionType());
    }

    public Mode getMode() {
        return mode;
    }

    public Integer getScheduledSyncFromOffset() {
        return scheduledSyncFromOffset;
    }

    public void setScheduledSyncFromOffset(Integer scheduledSyncFromOffset) {
        this.scheduledSyncFromOffset = scheduledSyncFromOffset;
    }

    public Date getScheduledStart() {
        return scheduledStart;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public Date getSyncFrom() {
        return syncFrom;
    }

    public ExecutionType getExecutionType() {
        return executionType;
    }

    /**
     * `mode` may be null; the `==` comparison then simply returns false with no exception.
     */
    public boolean isDisplayValueSync() {
        return mode == Mode.DISPLAY_VALUES;
    }

    public boolean isConsistencyCheckSync() {
        return mode == Mode.CONSISTENCY_CHECK;
    }

    @Override
    public String toString() {
        // `syncFrom` and `executionType` are left out of this text.
        return "SyncStart{" +
                "mode=" + mode +
                ", scheduledSyncFromOffset=" + scheduledSyncFromOffset +
                ", startedBy='" + startedBy + '\'' +
                ", scheduledStart=" + scheduledStart +
                ", startedAt=" + startedAt +
                '}';
    }

    /**
     * Execution modes of a synchronization run, each with the key of its job parameter.
     */
    public enum Mode {
        /**
         * `SyncStartFactory` reads this key as a boolean flag; it only takes effect when the
         * execution type is `CLEAN_AND_SYNCHRONIZE`.
         */
        CLEAN_AND_SYNC("isCleanAndSync"),

        /**
         * Runs an incremental synchronization with fixed syncFrom value
         */
        SYNC_FROM("syncFrom"),

        /**
         * Chosen in `SyncStartFactory` from the `DISPLAY_VALUES` load execution type rather than
         * from a parameter lookup.
         */
        DISPLAY_VALUES("syncDisplayValues"),

        CONSISTENCY_CHECK("consistencyCheck"),

        /**
         * `SyncStartFactory` checks this flag before every other mode, so it overrides any
         * execution type.
         */
        RESUME_THE_LAST_SYNC("resumeTheLastSync")
        ;

        private final String jobKey;

        Mode(String jobKey) {
            this.jobKey = jobKey;
        }
        public String getJobKey() {
            return jobKey;
        }
    }

    /**
     * Pairs an incremental load execution type with a full load execution type; either may be
     * null.
     */
    public static class ExecutionType {
        private LoadExecutionType loadExecutionType;
        private LoadExecutionType fullLoadExecutionType;

        public ExecutionType(LoadExecutionType loadExecutionType, LoadExecutionType fullLoadExecutionType) {
            this.loadExecutionType = loadExecutionType;
            this.fullLoadExecutionType = fullLoadExecutionType;
        }

        public LoadExecutionType getLoadExecutionType() {
            return loadExecutionType;
        }

        public LoadExecutionType getFullLoadExecutionType() {
            return fullLoadExecutionType;
        }

        /**
         * Leaves both types null; the two-argument `SyncStart` constructor uses this.
         */
        public ExecutionType() {
        }
    }
}
