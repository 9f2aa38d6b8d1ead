package com.lordeTia.util.thread.concurrency;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.InterruptedJobException;
import com.lordeTia.service.mirror.interruption.InterruptionCheckerUtils;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.async.AsyncTaskAbortedException;
import com.lordeTia.util.ObjectHolder;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.stereotype.Component;

/**
 * Provides more sophisticated and <b>interruption-responsive</b> way of waiting for a completion of one or more {@link java.util.concurrent.Future}.
 */
@Component
public class FutureUtils {

    /**
     * Longest single wait before the interruption checker runs again.
     */
    public static final Integer FUTURE_INTERRUPTION_CHECKER_MILLIS = 1000;

    private final SyncRunInterruptionChecker interruptionChecker;

    public FutureUtils(SyncRunInterruptionChecker interruptionChecker) {
        this.interruptionChecker = interruptionChecker;
    }

    /**
     * Waits till the given future finishes and returns its value.
     * If needed, useful for throwing an exception when the request was interrupted (through providing an interruption checker).
     * @param futureValue The future.
     * @param interruptionChecker The interruption checker.
     * @return Value returned by the given future.
     * @param<U> Type of value returned by the underlying future.
     */
    public static <U> U get(CompletableFuture<U> futureValue, SyncRunInterruptionChecker interruptionChecker) {
        try {
            while (true) {
                try {
                    // The wait is bounded so an interruption is noticed within about a second
                    // instead of blocking until the future completes.
                    return futureValue.get(FUTURE_INTERRUPTION_CHECKER_MILLIS, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ignored) {
                    if (interruptionChecker != null) {
                        // Any exception from check() leaves the loop and is wrapped below, just
                        // like a failure of the future.
                        interruptionChecker.check();
                    }
                }
            }
        } catch (Exception e) {
            // A failed future arrives as ExecutionException and a cancelled one as
            // CancellationException; both are wrapped again here.
            throw new LordeTiaException("Failed to retrieve a value from the future.", e);
        }
    }

    /**
     * Waits till the given future finishes and returns its value.
     * @param futureValue The future.
     * @return Value returned by the given future.
     * @param<U> Type of value returned by the underlying future.
     */
    public static <U> U get(CompletableFuture<U> futureValue) {
        return get(futureValue, null);
    }

    /**
     * Waits till the given future finishes and returns its value.
     * @param futureValue The future.
     * @return Value returned by the given future.
     * @param<U> Type of value returned by the underlying future.
     */
    public <U> U getValue(CompletableFuture<U> futureValue) {
        return get(futureValue, interruptionChecker);
    }

    /**
     * Waits for the completion of the given futures, but the moment that any of them fails or the job is interrupted, cancels the rest.
     * Also provides a responsive way to interruptable future to terminate its execution during the cancellation.
     * @param futuresToWaitFor Futures to wait for the completion or cancellation.
     * @param futureInterruption Interruption of a future.
     * @param terminationTaskLogger The task logger.
     * @param<T> Generic type of caller of this method not specified on purpose - the method is designed for collection of futures with unimportant values.
     */
    public <T> void waitForAllAndCancelOnException(Collection<CompletableFuture<?>> futuresToWaitFor, FutureInterruption futureInterruption, TaskLogger terminationTaskLogger) {
        if (futuresToWaitFor == null || futuresToWaitFor.isEmpty()) {
            return;
        }

        // Working copy that shrinks as futures finish; duplicates collapse, and the original
        // collection stays intact for cancelling and for the final rethrow.
        Set<CompletableFuture<?>> futures = new HashSet<>(futuresToWaitFor);

        CompletableFuture<?>[] emptyCompletableFuturesArr = new CompletableFuture[0];
        // Makes cancelling and interruptAsyncTasks happen once, although both the timeout path and
        // the failure path can run cancelAllFutures on every round.
        ObjectHolder<Boolean> requestedToCancelAll = new ObjectHolder<>(false);
        Runnable cancelAllFutures = () -> {
            if (!requestedToCancelAll.getValue()) {
                // Logs the size of the whole original collection, including futures that already
                // finished.
                terminationTaskLogger.log("Cancelling tasks: %d", futuresToWaitFor.size(), getClass());
                for (CompletableFuture<?> future : futuresToWaitFor) {
                    if (!future.isDone()) {
                        // Cancel any of the futures to notify parent thread
                        future.cancel(true);
                    }
                }

                // Interrupt any of the async tasks running inside the Future that might potentially not be interruptable.
                futureInterruption.interruptAsyncTasks();
                requestedToCancelAll.setValue(true);
            }
        };


        try {
            while (!futures.isEmpty()) {
                try {
                    // anyOf is rebuilt each round from the unfinished futures only; an already
                    // completed one would return at once and the loop would spin.
                    CompletableFuture<Object> anyOfFuture = CompletableFuture.anyOf(futures.toArray(emptyCompletableFuturesArr));
                    anyOfFuture.get(FUTURE_INTERRUPTION_CHECKER_MILLIS, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ignored) {
                    // Try again
                    try {
                        interruptionChecker.check();
                    } catch (InterruptedJobException ije) {
                        // An interrupted job cancels every pending future instead of leaving this
                        // method straight away; the interruption is rethrown in the finally block.
                        cancelAllFutures.run();
                    }
                } catch (Exception e) {
                    // Some sub-thread failed. Cancel the rest to reduce waiting time as their results will be dropped
                    // anyway.
                    cancelAllFutures.run();

                }

                // Log the threads to wait for only when removed due to finishing or cancellation
                int sizeBeforeRemove = futures.size();
                // Completed, failed and cancelled futures all count as done, so after cancelling,
                // every future leaves the set and the loop ends.
                futures.removeIf(CompletableFuture::isDone);
                boolean futuresRemoved = sizeBeforeRemove != futures.size();

                // Progress is logged only once cancelling has started and the set actually shrank,
                // so not on every poll.
                if (futuresRemoved && requestedToCancelAll.getValue()) {
                    terminationTaskLogger.log("Cancelling tasks: %d", futures.size(), getClass());
                }

            }
        } finally {
            // If the cancel was requested, log it
            if (requestedToCancelAll.getValue()) {
                terminationTaskLogger.log("Tasks cancelled.", getClass());
            }

            // Rethrow the interruption, if any. This will prevent rethrowing exceptions resulted from the interruption.
            if (InterruptionCheckerUtils.userRequestedInterruption(interruptionChecker)) {
                // Runs before failed futures are rethrown, so the caller sees the interruption
                // instead of the CancellationException it caused.
                interruptionChecker.check();
            }

            // Rethrow the exception of any failed future
            FutureUtils.rethrowExceptionFromFailedFutures(futuresToWaitFor);
        }
    }

    /**
     * Tries to retrieve a value or an exception from given futures and rethrows it.
     * Also unwraps {@link ExecutionException} in order to return the original exception.
     *
     * Any other exception takes precedence over CancellationException and AsyncTaskAbortedException.
     *
     * @param futures Futures that can interruption/exceptions.
     */
    public static void rethrowExceptionFromFailedFutures(Collection<CompletableFuture<?>> futures) {
        Throwable exceptionToRethrow = null;
        for (CompletableFuture<?> futureValue : futures) {
            try {
                // Blocks until the future is done, with no interruption checks in between.
                futureValue.get();
            } catch (Exception e) {
                Throwable exceptionToProcess = e;
                if (e instanceof ExecutionException && e.getCause() != null) {
                    // Unwraps the future's own failure; CancellationException is thrown by get()
                    // unwrapped and stays as it is.
                    exceptionToProcess = e.getCause();
                }
                // The first exception found wins, unless it is a CancellationException or
                // AsyncTaskAbortedException and a different type appears later. For example, a
                // cancelled future followed by one failing with an IOException yields the
                // IOException.
                if (exceptionToRethrow == null ||
                        (exceptionToRethrow instanceof CancellationException && !(exceptionToProcess instanceof CancellationException))
                        || (exceptionToRethrow instanceof AsyncTaskAbortedException && !(exceptionToProcess instanceof AsyncTaskAbortedException))
                ) {
                    exceptionToRethrow = exceptionToProcess;
                }
            }
        }

        // Rethrow the exception that was identified as the cause of job failure / interruption.
        // No cause = no exception was thrown.
        if (exceptionToRethrow != null) {
            // Reached only if at least one future failed or was cancelled.
            throw new LordeTiaException("Encountered a failure inside a DP or Worker thread.", exceptionToRethrow);
        }
    }

    /**
     * Processes and removes the finished futures in the given collection by retrieving its value to catch exceptions.
     * The last exception thrown is returned.
     */
    public Throwable processAndRemoveFinished(Set<CompletableFuture<?>> futuresToProcess) {
        // Holds the exception of the last done future visited, so the set's iteration order
        // decides which one is returned.
        Throwable lastException = null;

        Iterator<? extends CompletableFuture<?>> futureIterator = futuresToProcess.iterator();
        while (futureIterator.hasNext()) {
            CompletableFuture<?> future = futureIterator.next();
            if (future.isDone()) {
                try {
                    future.get();
                } catch (Throwable exceptionToProcess) {
                    // Kept as thrown, so failures stay wrapped in ExecutionException, unlike in
                    // rethrowExceptionFromFailedFutures.
                    lastException = exceptionToProcess;
                }
                // Removing through the iterator avoids a ConcurrentModificationException.
                futureIterator.remove();
            }
        }
        return lastException;
    }

    /**
     * Waits until any of the submitted futures completes, which can mean either a completion of the task or its cancellation.
     * @param futuresToCompared Futures to wait for.
     */
    public static void waitUntilAnyOfTheFuturesCompletes(Collection<? extends CompletableFuture<?>> futuresToCompared, SyncRunInterruptionChecker interruptionChecker) {
        if (futuresToCompared == null || futuresToCompared.isEmpty()) {
            return;
        }

        // anyOf also completes when the first future fails, and get then wraps that failure in a
        // LordeTiaException.
        CompletableFuture<Object> anyOfFuture = CompletableFuture.anyOf(futuresToCompared.toArray(new CompletableFuture[0]));
        get(anyOfFuture, interruptionChecker);
    }

}
