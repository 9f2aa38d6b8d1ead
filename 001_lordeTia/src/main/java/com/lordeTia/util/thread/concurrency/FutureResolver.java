package com.lordeTia.util.thread.concurrency;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Waits for completion of all required sub-task futures before completing an own future for the parent task.
 */
public class FutureResolver {
    private final CompletableFuture<Void> future;
    private final AtomicInteger counter;

    private FutureResolver(int numberOfDependentTasks) {
        this.future = new CompletableFuture<>();
        // Counts down once per successful dependency; the first failure completes the final future
        // exceptionally whatever the count.
        this.counter = new AtomicInteger(numberOfDependentTasks);

        // If the final future is complete immediately upon instantiation, do it - doesn't make sense to wait for 'nothing'
        if (numberOfDependentTasks == 0) {
            this.future.complete(null);
        }
    }

    public static FutureResolver ofDependentTasks(int numberOfDependentTasks) {
        return new FutureResolver(numberOfDependentTasks);
    }


    /**
     * Once the given future completes, potentially complete the final future waiting for all tasks to be complete.
     */
    public void resolveAfter(CompletableFuture<?> previousFuture) {
        // Call once per dependent task, because each successful completion lowers the count by one
        // and zero completes the final future.
        previousFuture.whenComplete((t, ex) -> {
            if (ex != null) {
                future.completeExceptionally(ex);
            } else if (counter.decrementAndGet() == 0) {
                future.complete(null);
            }
        });
    }

    /**
     * Retrieve the final future resolved after all tasks are complete.
     */
    public CompletableFuture<Void> future() {
        return this.future;
    }

}
