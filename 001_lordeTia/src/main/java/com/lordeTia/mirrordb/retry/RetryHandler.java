package com.lordeTia.mirrordb.retry;

/**
 * This gives callers a hook to register custom retry handlers.
 */
public interface RetryHandler {

    /**
     * Called before each retry attempt with the previous failure and the caller's context.
     */
    void handle(Exception exception, CallerContext callerContext);
}
