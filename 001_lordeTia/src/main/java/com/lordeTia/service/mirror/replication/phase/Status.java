package com.lordeTia.service.mirror.replication.phase;

import java.util.HashMap;
import java.util.Map;

/**
 * Statuses of the executions of the tasks (steps) and overall phases.
 * <p>
 * {@link #NOT_EXECUTED_YET} indicates that the {@link StepExecution} is not started yet.
 * <p>
 * A {@link #IGNORED} status indicates that the step did not run at all.
 * <p>
 * Having a status {@link #FAILED} indicates that the step did not run correctly.
 * <p>
 * {@link #FINISHED_WARNING} indicates that there was an anomaly during the step execution, but the step ended.
 */
public enum Status {

    /**
     * The empty label means asString() returns "" for ignored steps.
     */
    IGNORED(0, ""),
    NOT_EXECUTED_YET(1, "NOT EXECUTED YET"),
    RUNNING(2, "RUNNING"),
    FINISHED_WARNING(3, "WARN"),
    FINISHED_SUCCESSFULLY(4, "OK"),
    FINISHED_NOT_RUN(5, "SKIPPED"),
    FAILED(6, "ERROR");

    private final int code;
    private final String label;

    Status(final int code, final String label) {
        this.code = code;
        this.label = label;
    }

    public String asString() {
        return label;
    }

    public static boolean isSuccessful(final Status statusToCheck) {
        return statusToCheck == FINISHED_SUCCESSFULLY;
    }

    /**
     * FINISHED_NOT_RUN and IGNORED count as neither successful nor warning-or-error.
     */
    public static boolean isWarningOrError(final Status statusToCheck) {
        return statusToCheck == FINISHED_WARNING || statusToCheck == FAILED;
    }

    public int getCode() {
        return code;
    }

    /**
     * Builds a new map on every call. A duplicate code would make the later constant replace the
     * earlier one.
     */
    public static Map<Integer, Status> codeMap() {
        final Map<Integer, Status> codeMap = new HashMap<>();
        for (final Status status : Status.values()) {
            codeMap.put(status.code, status);
        }
        return codeMap;
    }
}
