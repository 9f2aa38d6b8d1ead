/*
 * Blocks the calling thread until a set of CompletableFutures finish. It polls in fixed slices,
 * 5000 ms unless the constructor is given another value, so that between slices it can check a
 * time limit or ask the interruption checker whether the job was stopped. Each wait works on a
 * copy of the caller's set and removes futures from the copy as they finish. waitUntilSilentlyDone
 * ignores failures. The internal wait turns a failed future into LordeTiaException and can stop
 * once a required count has finished. get uses the same polling for a single future.
 */
package com.lordeTia.service.mirror.replication.async.waiting;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.InterruptedJobException;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.async.AsyncTaskFailedException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FutureWaitingSupport {
    /**
     * TimeOutClock never expires with a negative limit, so passing this value means the wait has
     * no time limit.
     */
    public static final long DO_NOT_TIMEOUT = -1;
    private static final long ALL_FUTURES_WAITING_TIME_IN_MILLIS_DEFAULT = 5000L;

    /**
     * Length of one blocking get slice; the clock is only checked between slices, so a wait can
     * run past its timeout by up to this much.
     */
    private final long allFuturesWaitingTimeInMillis;
    private final SyncRunInterruptionChecker interruptionChecker;

    public FutureWaitingSupport(long allFuturesWaitingTimeInMillis, SyncRunInterruptionChecker interruptionChecker) {
        this.allFuturesWaitingTimeInMillis = allFuturesWaitingTimeInMillis;
        this.interruptionChecker = interruptionChecker;
    }
    public FutureWaitingSupport(SyncRunInterruptionChecker interruptionChecker) {
        this(ALL_FUTURES_WAITING_TIME_IN_MILLIS_DEFAULT, interruptionChecker);
    }

    /**
     * Waits all futures to be done in both cases - failing and successfully.
     *
     * @param futuresToWaitFor Futures to wait for. Result of this waiting is caught by this method and returns
     * the result as boolean value.
     * @return True if all futures were done in defined timeout. False on timeout.
     * */
    public boolean waitUntilSilentlyDone(Set<CompletableFuture<?>> futuresToWaitFor, long timeoutMillis) {
        Set<CompletableFuture<?>> futures = new HashSet<>(futuresToWaitFor);
        TimeOutClock timeOutClock = new TimeOutClock(timeoutMillis);
        // Unlike the internal wait, the clock starts at once, so timeoutMillis counts from the
        // call. Example: with timeout 12000 and slice 5000, slices end near 5000, 10000 and 15000,
        // and only after the third is 15000 > 12000, so the wait lasts about 15 s.
        timeOutClock.start();

        CompletableFuture<?>[] futuresArrays = futures.toArray(new CompletableFuture[0]);
        CompletableFuture<Void> allOfFutures = CompletableFuture.allOf(futuresArrays);

        try {
            while (!futures.isEmpty() && !timeOutClock.timedOut()) {
                try {
                    allOfFutures.get(allFuturesWaitingTimeInMillis, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Throwable e) {}
                futures.removeIf(Future::isDone);
            }
        } finally {
            if (!allOfFutures.isDone()) {
                // Cancelling the combined future only completes it with a CancellationException;
                // the futures in the set keep running.
                allOfFutures.cancel(true);
            }
        }

        return futures.isEmpty();
    }

    public boolean waitForAllToFinish(Set<CompletableFuture<?>> futuresToWaitFor, long timeoutMillis) {
        return waitForAllFuturesToFinishInternal(futuresToWaitFor, futuresToWaitFor.size(), timeoutMillis) == 0;
    }

    public void waitForFuturesToFinish(Set<CompletableFuture<?>> futuresToWaitFor, int mustFinishCount, long timeoutMillis) {
        waitForAllFuturesToFinishInternal(futuresToWaitFor, mustFinishCount, timeoutMillis);
    }

    private int waitForAllFuturesToFinishInternal(Set<CompletableFuture<?>> futuresToWaitFor, int mustFinishCount,  long timeoutMillis) {
        int totalCount = futuresToWaitFor.size();
        // A mustFinishCount equal to the set size selects allOf, and any smaller count selects
        // anyOf, which is rebuilt after each finish. Example: with 5 futures and mustFinishCount
        // 3, once 2 remain, 5 - 2 >= 3 and the loop breaks.
        boolean waitingForAll = futuresToWaitFor.size() == mustFinishCount;
        Set<CompletableFuture<?>> futures = new HashSet<>(futuresToWaitFor);
        TimeOutClock timeOutClock = new TimeOutClock(timeoutMillis);

        CompletableFuture<?>[] futuresArray = futures.toArray(new CompletableFuture[0]);
        CompletableFuture<?> allFutures = waitingForAll ? CompletableFuture.allOf(futuresArray) : CompletableFuture.anyOf(futuresArray);

        try {
            while (!futures.isEmpty() && !timeOutClock.timedOut() ) {
                try {
                    if(totalCount - futures.size() >= mustFinishCount) {
                        break;
                    }
                    allFutures.get(allFuturesWaitingTimeInMillis, TimeUnit.MILLISECONDS);
                    // A failed future throws AsyncTaskFailedException here, and the catch below
                    // wraps it in LordeTiaException.
                    processAndRemoveFinished(futures);
                    // The old anyOf stays completed and would return at once, so it is rebuilt
                    // over the futures still waiting.
                    allFutures = waitingForAll ? allFutures : CompletableFuture.anyOf(futures.toArray(new CompletableFuture[0]));
                } catch (TimeoutException e) {
                    try {
                        // With DO_NOT_TIMEOUT the clock never expires even after it starts, so the
                        // loop ends only when enough futures finish or an exception escapes.
                        interruptionChecker.check();
                    } catch (InterruptedJobException ije) {
                        // the timeout only starts counting once the job has been interrupted
                        timeOutClock.startIfNotStarted();
                    }
                }
            }
        } catch (Exception e) {
            // ExecutionException or InterruptedException from get, and AsyncTaskFailedException
            // from processAndRemoveFinished, are not caught inside the loop and arrive here.
            throw new LordeTiaException("Failure while waiting for all tasks to finish.", e);
        } finally {
            if(!allFutures.isDone() && waitingForAll) {
                allFutures.cancel(true);
                processAndRemoveFinished(futures);
            }
        }

        return futures.size();
    }

    /**
     * There is no time limit, so an exception from check is the only thing that stops the wait
     * before the future completes.
     */
    public <T> T get(CompletableFuture<T> future) throws InterruptedException, ExecutionException {
        while (true) {
            try {
                return future.get(allFuturesWaitingTimeInMillis, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                interruptionChecker.check();
            }
        }
    }

    public void processAndRemoveFinished(Set<CompletableFuture<?>> futures) {
            Iterator<? extends CompletableFuture<?>> iterator = futures.iterator();
            while (iterator.hasNext()) {
                CompletableFuture<?> future = iterator.next();
                // Only done futures are passed on, so get does not block. If one failed or was
                // cancelled, the exception leaves the loop before iterator.remove, so that future
                // stays in the set while futures handled earlier are already gone.
                if (future.isDone()) {
                    processFutureToRemove(future);
                    iterator.remove();
                }
            }
    }

    public void processFutureToRemove(CompletableFuture<?> future) {
        try {
            future.get();
        } catch (Throwable e) {
            throw new AsyncTaskFailedException("Failed to download and process records from ServiceNow.", e);
        }
    }
}
