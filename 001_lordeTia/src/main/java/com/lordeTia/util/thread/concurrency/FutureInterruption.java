package com.lordeTia.util.thread.concurrency;

/**
 * Specifies a way of interrupting an executing job.
 */
public interface FutureInterruption {
    void interruptJob();
    /**
     * Called after pending futures are cancelled, for tasks that ignore thread interruption.
     */
    void interruptAsyncTasks();
}
