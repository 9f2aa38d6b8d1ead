package com.lordeTia.service.mirror.taskWrapper;

import com.lordeTia.service.mirror.MirrorJobData;

/**
 * Abstract implementation of {@link MirrorTaskWrapper} that provides a template
 * for executing tasks with pre- and post-execution hooks.
 *
 * This class implements the Template Method pattern, where the overall algorithm
 * is defined in the run method, but specific steps can be overridden by subclasses.
 *
 * The run method first calls the before method for any setup operations,
 * then executes the task, and finally calls the cleanup method in a finally block
 * to ensure cleanup happens even if an exception occurs during task execution.
 */
public abstract class AbstractMirrorTaskWrapper implements MirrorTaskWrapper {

    /**
     * Executes the given runnable with the specified mirror job data.
     *
     * This method follows the Template Method pattern:
     * 1. Calls {@link #before(MirrorJobData)} for pre-execution setup
     * 2. Executes the runnable task
     * 3. Calls {@link #cleanup(MirrorJobData)} in a finally block to ensure cleanup
     *
     * @param mirrorJobData The mirror job data to be used during task execution
     * @param runnable The task to be executed
     */
    @Override
    public void run(MirrorJobData mirrorJobData, Runnable runnable) {
        try {
            // before runs inside the try, so cleanup also runs when before itself throws.
            // Overrides of cleanup must cope with a setup that failed partway or never ran.
            before(mirrorJobData);
            runnable.run();
        } finally {
            // If cleanup throws, its exception replaces any exception thrown by before or by the
            // task.
            cleanup(mirrorJobData);
        }
    }

    /**
     * Hook method called before the task execution.
     * <p>
     * Subclasses can override this method to perform setup operations
     * before the main task is executed.
     * @param mirrorJobData The mirror job data
     */
    protected void before(MirrorJobData mirrorJobData) {
        // Default implementation is empty, subclasses can override
    }

    /**
     * Hook method called after the task execution.
     *
     * This method is called in a finally block to ensure it executes
     * even if an exception occurs during task execution.
     * Subclasses can override this method to perform cleanup operations.
     *
     * @param mirrorJobData The mirror job data
     */
    protected void cleanup(MirrorJobData mirrorJobData) {
        // Default implementation is empty, subclasses can override
    }
}
