/*
 * Wraps a CompletableFuture so that reading its value polls in slices and checks the sync run for
 * interruption between them, and turns checked failures into the unchecked GenericFutureException.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.lordeTia.service.mirror.interruption.NoopSyncRunInterruptionChecker;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.async.waiting.FutureWaitingSupport;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.springframework.util.Assert;

public class GenericFuture<T> {

    private final FutureWaitingSupport futureWaitingSupport;
    private final CompletableFuture<T> future;

    public GenericFuture(CompletableFuture<T> future, SyncRunInterruptionChecker interruptionChecker) {
        futureWaitingSupport = new FutureWaitingSupport(interruptionChecker);
        this.future = future;
    }

    public static <T> GenericFuture<T> completed(T value) {
        // An already completed future never waits, so a checker that does nothing is enough.
        return new GenericFuture<>(CompletableFuture.completedFuture(value), new NoopSyncRunInterruptionChecker());
    }

    public T get() {
        Assert.notNull(future, "Future have to be set.");
        try {
            // Blocks with no time limit; only a completed future or an exception from the checker
            // ends the wait.
            return futureWaitingSupport.get(future);
        } catch (InterruptedException | ExecutionException e) {
            throw new GenericFutureException("Failed to get a value of a future.", e);
        }
    }

    public boolean isDone() {
        return future.isDone();
    }

    public boolean cancel() {
        return future.cancel(true);
    }

    /**
     * Both getters return the same future; this one keeps its type parameter.
     */
    public CompletableFuture<T> getTypedCompletableFuture() {
        return future;
    }

    public CompletableFuture getCompletableFuture() {
        return future;
    }

}
