package com.lordeTia.service.mirror.taskWrapper;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.async.LordeTiaThreadPoolTaskExecutor;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract implementation of {@link MirrorTaskWrapper} that manages thread executor queues.
 * <p>
 * This class extends {@link AbstractMirrorTaskWrapper} to provide queue management functionality
 * for thread pool executors. It creates and removes sub-queues keyed by sync IDs.
 * <p>
 * When a task is executed:
 * <ol>
 *   <li>Before execution, a sub-queue is created in the executor with the sync ID as the key</li>
 *   <li>After execution (even if an exception occurs), the sub-queue is removed</li>
 * </ol>
 * <p>
 * Subclasses must implement {@link #getExecutor()} to provide the specific executor
 * to be used and {@link #getExecutorName()} to provide a name for logging purposes.
 */
public abstract class AbstractThreadExecutorQueueManagingWrapper extends AbstractMirrorTaskWrapper {
    /**
     * Every sub-queue this wrapper creates gets the same priority, 0.
     */
    private static final int DEFAULT_QUEUE_PRIORITY = 0;

    /**
     * Subclasses built with a constructor assign this field themselves. before and cleanup both
     * log through it, so it must be set before run is called.
     */
    @Autowired
    protected TaskLogger taskLogger;

    /**
     * Returns the thread executor to be used for queue management.
     *
     * @return The thread executor
     */
    protected abstract LordeTiaThreadPoolTaskExecutor getExecutor();

    /**
     * Returns the name of the executor for logging purposes.
     *
     * @return The executor name
     */
    protected abstract String getExecutorName();

    /**
     * Creates a sub-queue in the executor before task execution.
     * <p>
     * The sub-queue is created with the entity ID from the sync
     * as the queue key and a default queue priority.
     *
     * @param mirrorJobData The mirror job data
     */
    @Override
    protected void before(MirrorJobData mirrorJobData) {
        // The sub-queue key is the sync's entity ID. cleanup computes it the same way, so the same
        // sync must be present at both points or a different key is removed.
        Long syncId = getQueueId(mirrorJobData);

        // Create the sub-queue
        taskLogger.logDebug("Creating a sub-queue (key=%s) in %s.", syncId, getExecutorName(), getClass());
        // A failure here still reaches cleanup, which then calls removeSubQueue for a key that may
        // never have been added.
        getExecutor().addSubQueue(syncId, DEFAULT_QUEUE_PRIORITY);
    }

    /**
     * Removes the sub-queue from the executor after task execution.
     * <p>
     * This method is called in a finally block to ensure the sub-queue
     * is removed even if an exception occurs during task execution.
     *
     * @param mirrorJobData The mirror job data
     */
    @Override
    protected void cleanup(MirrorJobData mirrorJobData) {
        Long syncId = getQueueId(mirrorJobData);

        // Remove the sub-queue
        taskLogger.logDebug("Removing a sub-queue (key=%s) from %s.", syncId, getExecutorName(), getClass());
        // Runs in the parent's finally block, so the sub-queue is removed after failed tasks too.
        getExecutor().removeSubQueue(syncId);
        taskLogger.logDebug("Queue removed: %s.", getExecutorName(), getClass());
    }

    /**
     * Gets the sync ID from the mirror job data to use as the queue key.
     *
     * @param mirrorJobData The mirror job data
     * @return The sync ID to be used as the queue key
     */
    private Long getQueueId(MirrorJobData mirrorJobData) {
        // A null sync throws NullPointerException here, in both before and cleanup.
        return mirrorJobData.getSync().getEntityId();
    }
}
