package com.lordeTia.service.mirror.taskWrapper;

import com.lordeTia.service.mirror.MirrorJobData;

/**
 * Interface for executing tasks with multiple wrappers.
 * <p>
 * This interface defines a method for executing a task with the ability to wrap
 * the task with multiple {@link MirrorTaskWrapper} implementations. The task
 * wrappers provide additional functionality such as metrics tracking, queue
 * management, and rate limiting around the actual task execution.
 * <p>
 * This follows the Decorator pattern, allowing for the dynamic addition of
 * responsibilities to the task execution.
 */
public interface TaskWrapperExecutor {

    /**
     * Executes the given runnable wrapped with multiple {@link MirrorTaskWrapper}s.
     * <p>
     * This method takes a mirror job data object and a runnable task, and executes
     * the task wrapped with multiple task wrappers. The implementation determines
     * the specific wrappers to apply and their order of execution.
     * <p>
     * Typically, this would include wrappers for:
     * <ul>
     *   <li>Metrics tracking</li>
     *   <li>Thread executor queue and rate limit management</li>
     * </ul>
     *
     * @param mirrorJobData The mirror job data to be used during task execution
     * @param runnable The task to be executed
     */
    void wrapAndRun(MirrorJobData mirrorJobData, Runnable runnable);
}
