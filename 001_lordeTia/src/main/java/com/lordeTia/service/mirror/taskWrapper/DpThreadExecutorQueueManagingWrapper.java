package com.lordeTia.service.mirror.taskWrapper;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.async.LordeTiaThreadPoolTaskExecutor;

/**
 * Implementation of {@link AbstractThreadExecutorQueueManagingWrapper} that manages queues
 * for a specific data processing thread executor.
 * <p>
 * This wrapper receives its {@link LordeTiaThreadPoolTaskExecutor} through the constructor,
 * so different instances of this wrapper can manage queues for different executors of the same type.
 */
public class DpThreadExecutorQueueManagingWrapper extends AbstractThreadExecutorQueueManagingWrapper {
    /**
     * Used only in log messages.
     */
    private static final String DP_EXECUTOR_NAME = "Data Processing Task Executor";

    /**
     * Each instance manages sub-queues in its own executor only, so one instance is needed per
     * executor.
     */
    private final LordeTiaThreadPoolTaskExecutor dpExecutor;

    /**
     * Constructs a new DpThreadExecutorQueueManagingWrapper with the specified executor and task logger.
     *
     * @param dpExecutor The thread pool executor to be used for data processing tasks
     * @param taskLogger The task logger for recording execution information
     */
    public DpThreadExecutorQueueManagingWrapper(LordeTiaThreadPoolTaskExecutor dpExecutor, TaskLogger taskLogger) {
        // Both values come from the caller. The inherited taskLogger is set here and must not be
        // null, because before and cleanup log through it.
        this.dpExecutor = dpExecutor;
        this.taskLogger = taskLogger;
    }

    /**
     * Returns the thread pool executor specific to data processing tasks.
     * <p>
     * Unlike {@link WorkerThreadExecutorQueueManagingWrapper}, which gets its executor
     * from field injection, this implementation uses the executor provided via
     * the constructor.
     *
     * @return The data processing thread executor instance
     */
    @Override
    protected LordeTiaThreadPoolTaskExecutor getExecutor() {
        return dpExecutor;
    }

    /**
     * Returns the name of the data processing executor for logging purposes.
     *
     * @return A descriptive name for the data processing executor
     */
    @Override
    protected String getExecutorName() {
        return DP_EXECUTOR_NAME;
    }
}
