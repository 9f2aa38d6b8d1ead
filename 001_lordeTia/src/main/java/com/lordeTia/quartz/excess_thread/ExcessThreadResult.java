package com.lordeTia.quartz.excess_thread;

/**
 * Outcome of a job run in an excess thread: success, or the exception it failed with.
 */
public class ExcessThreadResult {

    private final Exception exception;

    private ExcessThreadResult(Exception exception) {
        this.exception = exception;
    }

    public static ExcessThreadResult success() {
        return new ExcessThreadResult(null);
    }

    public static ExcessThreadResult failure(Exception exception) {
        return new ExcessThreadResult(exception);
    }

    public boolean isSuccess() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }
}
