package com.lordeTia.service.mirror.taskWrapper;

import com.lordeTia.service.mirror.MirrorJobData;

/**
 * Interface for wrapping task execution with additional functionality.
 * <p>
 * Implementations of this interface can add behavior around the execution
 * of a task, such as setup, cleanup, logging, or error handling.
 * <p>
 * This follows the Decorator pattern, allowing for dynamic addition of
 * responsibilities to objects.
 */
public interface MirrorTaskWrapper {

    /**
     * Executes the given runnable with the specified mirror job data.
     * <p>
     * Implementations should call the run method of the provided runnable,
     * possibly with additional behavior before and/or after that call.
     *
     * @param mirrorJobData The mirror job data to be used during task execution
     * @param runnable The task to be executed
     */
    void run(MirrorJobData mirrorJobData, Runnable runnable);
}
