/*
 * Runs every task synchronously in the calling thread and returns already-completed futures, while
 * subqueue management does nothing.
 */
package com.lordeTia.service.mirror.replication.async;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Synchronous executor
 */
public class NoopLordeTiaThreadPoolTaskExecutor implements LordeTiaThreadPoolTaskExecutor {

    @Override
    public void addSubQueue(Long key, int priority) {
        // do nothing
    }

    @Override
    public void removeSubQueue(Long key) {
        // do nothing
    }

    @Override
    public void execute(Runnable task, long startTimeout) {
        task.run();
    }

    @Override
    public Future<?> submit(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        try {
            // Exceptions from the callable become a failed future instead of propagating, unlike
            // submit(Runnable), where they propagate.
            return CompletableFuture.completedFuture(task.call());
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }

}
