package com.lordeTia.service.mirror.taskWrapper;

import com.lordeTia.service.mirror.replication.async.LordeTiaThreadPoolTaskExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link AbstractThreadExecutorQueueManagingWrapper} that manages queues
 * for the worker thread executor.
 * <p>
 * This wrapper is specifically configured to use the {@link LordeTiaThreadPoolTaskExecutor}
 * instance injected via the {@link Autowired} annotation, providing a consistent interface
 * for managing worker thread tasks throughout the application.
 */
@Component
public class WorkerThreadExecutorQueueManagingWrapper extends AbstractThreadExecutorQueueManagingWrapper {
    private static final String WORKER_EXECUTOR_NAME = "Worker Task Executor";

    @Autowired
    private LordeTiaThreadPoolTaskExecutor taskExecutor;

    /**
     * Returns the thread pool executor specific to worker thread tasks.
     *
     * @return The worker thread executor instance injected via autowiring
     */
    @Override
    protected LordeTiaThreadPoolTaskExecutor getExecutor() {
        return taskExecutor;
    }

    /**
     * Returns the name of the worker executor for logging purposes.
     *
     * @return A descriptive name for the worker executor
     */
    @Override
    protected String getExecutorName() {
        return WORKER_EXECUTOR_NAME;
    }
}
