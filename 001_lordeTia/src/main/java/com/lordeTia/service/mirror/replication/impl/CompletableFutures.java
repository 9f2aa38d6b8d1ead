/*
 * Collects the futures started for one piece of work and lets the owner wait on them or cancel
 * them as a group, using FutureWaitingSupport with the interruption checker given at construction.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.async.waiting.FutureWaitingSupport;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class CompletableFutures {

    /**
     * CompletableFuture keeps identity equality, so adding the same future twice leaves one entry.
     */
    private final Set<CompletableFuture<?>> futures = new HashSet<>();
    private final SyncRunInterruptionChecker interruptionChecker;

    public CompletableFutures(SyncRunInterruptionChecker syncRunInterruptionChecker) {
        interruptionChecker = syncRunInterruptionChecker;
    }

    public CompletableFutures(SyncRunInterruptionChecker syncRunInterruptionChecker, Collection<CompletableFuture<?>> initialFutures) {
        interruptionChecker = syncRunInterruptionChecker;
        futures.addAll(initialFutures);
    }

    public void add(CompletableFuture future) {
        this.futures.add(future);
    }

    public void addAll(Collection<CompletableFuture<?>> futures) {
        this.futures.addAll(futures);
    }

    public void waitForAllToFinish() {
        FutureWaitingSupport futureWaitingSupport = new FutureWaitingSupport(interruptionChecker);
        // No timeout unless the job is interrupted. If a future failed, LordeTiaException is
        // thrown and the set is not cleared.
        futureWaitingSupport.waitForAllToFinish(futures, FutureWaitingSupport.DO_NOT_TIMEOUT);
        futures.clear();
    }

    public void waitUntilCancelled(int timeoutInMillis) {
        FutureWaitingSupport futureWaitingSupport = new FutureWaitingSupport(interruptionChecker);
        // Failures and the timeout are both ignored, and the set is cleared whatever the outcome,
        // so futures that have not finished are no longer tracked.
        futureWaitingSupport.waitUntilSilentlyDone(futures, timeoutInMillis);
        futures.clear();
    }

    public int size () {
        return futures.size();
    }

    public void cancel() {
        // Cancelled futures stay in the set. A later waitForAllToFinish then fails on them with
        // LordeTiaException, while waitUntilCancelled just removes them.
        for (CompletableFuture<?> future : futures) {
            future.cancel(true);
        }
    }
}
