/*
 * Holds one manager's futures in two concurrent sets, one for worker futures and one for
 * data-processing futures, plus a running-futures counter. The sets are backed by
 * ConcurrentHashMap, so tasks may add or remove entries while other threads read them. Cleanup
 * comes in two forms: processAndRemoveFinished passes each set to a waiting support that has a
 * no-op interruption checker, and removeFinished simply drops completed futures.
 */
package com.lordeTia.service.mirror.replication.async.futures;

import com.google.common.collect.Sets;
import com.lordeTia.service.mirror.interruption.NoopSyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.async.waiting.FutureWaitingSupport;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FutureStorage
{
    /**
     * The no-op checker keeps sync-run interruption out of the cleanup done through this storage.
     */
    private final FutureWaitingSupport futureWaitingSupport = new FutureWaitingSupport(new NoopSyncRunInterruptionChecker());

    private final Set<CompletableFuture<?>> workerFutures = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Set<CompletableFuture<?>> dataProcessingFutures = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Nothing in this class changes the counter; the getter hands out this same instance so
     * callers can share it.
     */
    private final AtomicInteger runningFuturesCounter = new AtomicInteger();

    public Set<CompletableFuture<?>> getDataProcessingFutures()
    {
        return dataProcessingFutures;
    }

    public Set<CompletableFuture<?>> getWorkerFutures()
    {
        return workerFutures;
    }

    public Set<CompletableFuture<?>> getFutures()
    {
        // The result is a new HashSet copy, so later adds or removals in either set do not change
        // it; sizes read before copying only set the initial capacity.
        Set<CompletableFuture<?>> futures = Sets.newHashSetWithExpectedSize(workerFutures.size() + dataProcessingFutures.size());
        futures.addAll(workerFutures);
        futures.addAll(dataProcessingFutures);

        return futures;
    }

    public void processAndRemoveFinished()
    {
        futureWaitingSupport.processAndRemoveFinished(workerFutures);
        futureWaitingSupport.processAndRemoveFinished(dataProcessingFutures);
    }

    public void removeFinished()
    {
        // isDone is also true for cancelled or exceptionally completed futures, so those are
        // dropped without their outcome being looked at.
        workerFutures.removeIf(CompletableFuture::isDone);
        dataProcessingFutures.removeIf(CompletableFuture::isDone);
    }

    public AtomicInteger getRunningFuturesCounter()
    {
        return runningFuturesCounter;
    }
}
