package com.lordeTia.service.mirror.replication.async;

import java.util.function.Consumer;

/**
 * Modifies how tasks are handed over to an executor.
 */
public interface ExecutorInterceptor {

    /**
     * Can modify how the task handler is executed.
     */
    void execute(Runnable r, Consumer<Runnable> taskExecutor, TaskExecutorInfo taskExecutorInfo);

    /**
     * Returns the pending task count based on the queue size.
     */
    int getPendingCount(int queueSize);

}
