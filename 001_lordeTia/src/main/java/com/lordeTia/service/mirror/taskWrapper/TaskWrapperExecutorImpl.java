package com.lordeTia.service.mirror.taskWrapper;

import com.lordeTia.service.mirror.MirrorJobData;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Implementation of {@link TaskWrapperExecutor} that wraps task execution with multiple task wrappers.
 * This class follows the decorator pattern to wrap the execution of a task with various task wrappers
 * in a specific order.
 *
 * <p>The order of wrapping is (from outermost to innermost):
 * <ol>
 *   <li>DP thread rate limiter task wrapper</li>
 *   <li>DP (Data Processing) thread executor queue managing wrapper delegate</li>
 *   <li>Worker thread executor queue managing wrapper</li>
 *   <li>MirrorDao metrics task wrapper</li>
 *   <li>HTTP client metrics task wrapper</li>
 *   <li>The actual task execution</li>
 * </ol>
 *
 * <p>Each wrapper typically implements pre and post processing logic that is applied
 * before and after the task execution, respectively.
 *
 * @see TaskWrapperExecutor
 * @see MirrorTaskWrapper
 */
@Component
public class TaskWrapperExecutorImpl implements TaskWrapperExecutor {
    /**
     * Fixed at construction. The first entry wraps the task most closely, and the last entry runs
     * its setup first.
     */
    private final List<MirrorTaskWrapper> taskWrappers;

    /**
     * Constructor for {@link TaskWrapperExecutorImpl}.
     * <p>
     * Initializes the list of task wrappers in this order (the last one ends up outermost):
     * <ol>
     *   <li>HTTP client metrics task wrapper - Tracks metrics for HTTP client operations</li>
     *   <li>MirrorDao metrics task wrapper - Tracks metrics for database operations</li>
     *   <li>Worker thread executor queue managing wrapper - Manages queues for worker thread tasks</li>
     *   <li>DP thread executor queue managing wrapper delegate - Manages queues for data processing tasks</li>
     *   <li>Data processing thread rate limiter task wrapper - Limits the rate of data processing operations</li>
     * </ol>
     *
     * <p>Each wrapper typically implements pre and post processing logic that is applied
     * before and after the task execution, respectively.
     *
     * @param httpClientMetricTaskWrapper           The wrapper for HTTP client metrics
     * @param workerThreadExecutorQueueManagingWrapper The wrapper for managing worker thread executor queues
     * @param dpThreadExecutorQueueManagingWrapperDelegate The delegate wrapper for managing DP thread executor queues
     * @param mirrorDaoMetricsTaskWrapper      The wrapper for MirrorDao metrics
     * @param dataProcessingThreadRateLimiterTaskWrapper The wrapper for rate limiting data processing operations
     */
    public TaskWrapperExecutorImpl(
            MirrorTaskWrapper httpClientMetricTaskWrapper,
            MirrorTaskWrapper workerThreadExecutorQueueManagingWrapper,
            MirrorTaskWrapper dpThreadExecutorQueueManagingWrapperDelegate,
            MirrorTaskWrapper mirrorDaoMetricsTaskWrapper,
            MirrorTaskWrapper dataProcessingThreadRateLimiterTaskWrapper
    ) {
        // List order, not parameter order, decides the nesting. All parameters share one type, so
        // swapped arguments still compile. List.of throws NullPointerException if any wrapper is
        // null.
        this.taskWrappers = List.of(
                httpClientMetricTaskWrapper,
                mirrorDaoMetricsTaskWrapper,
                workerThreadExecutorQueueManagingWrapper,
                dpThreadExecutorQueueManagingWrapperDelegate,
                dataProcessingThreadRateLimiterTaskWrapper
        );
    }

    /**
     * Executes the given runnable with all registered task wrappers applied.
     * Each wrapper in the list wraps everything built so far, so the first wrapper
     * is closest to the actual task execution and the last wrapper is the outermost
     * (executed first).
     *
     * <p>Example with wrappers [W1, W2, W3] and task T:
     * <pre>
     * W3.run(jobData, () -&gt;     // W3 wraps everything
     *     W2.run(jobData, () -&gt; // W2 wraps W1 and T
     *         W1.run(jobData, () -&gt;  // W1 wraps just T
     *             T.run() // T is the actual task execution
     *         )
     *     )
     * );
     * </pre>
     *
     * <p>This ordering allows for certain wrappers to execute before others and to perform
     * cleanup operations after others, in a specific sequence.
     *
     * @param mirrorJobData The mirror job data containing information about the mirror job
     * @param runnable      The task to be executed, which will be wrapped with all task wrappers
     */
    @Override
    public void wrapAndRun(MirrorJobData mirrorJobData, Runnable runnable) {
        Runnable finalResultRunnable = runnable;
        // With the list [Http, Dao, Worker, Dp, Rate], the loop builds
        // Rate(Dp(Worker(Dao(Http(task))))). Setup then runs Rate, Dp, Worker, Dao, Http, and
        // cleanup runs in reverse.
        for (MirrorTaskWrapper taskWrapper: taskWrappers) {
            // Capture the previous finalResultRunnable in a local variable
            final Runnable previousRunnable = finalResultRunnable;
            // Only builds the chain. No wrapper runs until the final run call.
            finalResultRunnable = () -> taskWrapper.run(mirrorJobData, previousRunnable);
        }
        // The whole chain runs on the calling thread. An exception propagates after every wrapper
        // already entered has run its cleanup.
        finalResultRunnable.run();
    }
}
