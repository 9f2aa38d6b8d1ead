/*
 * Drives a replication run as a loop over ranges produced by splitSysIdNamespace. On each pass,
 * every split context that asks for its next batch gets a new asynchronous request from the
 * subclass's request method. The loop then blocks until any outstanding future, or the shared
 * error future, completes. Loaded values come back through a DataProcessing lambda, which fires
 * the callback's loaded events wherever the subclass invokes it. Once the split contexts report
 * finished, it waits for every data processing future and calls afterReplication; on failure it
 * cancels async work and rethrows a wrapped exception, and finallyCleanup runs last in both cases.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.InterruptedJobException;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.Replication;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.async.futures.FutureStorage;
import com.lordeTia.service.mirror.replication.impl.callbacks.EventProcessingReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.cancel.AsyncJobCancelSupport;
import com.lordeTia.service.mirror.replication.impl.cancel.CancellationReason;
import com.lordeTia.service.mirror.replication.impl.diff.RangeUtils;
import com.lordeTia.service.mirror.replication.impl.split.RangesLogger;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.util.thread.concurrency.FutureUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * D is the value type each request loads and C the context; toReplicateClass decides which loaded
 * callback fires for each value.
 */
public abstract class StepByStepReplication<D, C extends ReplicationContext> implements Replication<C> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final SyncRunInterruptionChecker interruptionChecker;

    protected final TaskLogger taskLogger;

    private final AsyncJobCancelSupport asyncJobCancelSupport;

    private final Class<D> toReplicateClass;

    protected StepByStepReplication(SyncRunInterruptionChecker interruptionChecker, TaskLogger taskLogger, AsyncJobCancelSupport asyncJobCancelSupport, Class<D> toReplicateClass) {
        this.toReplicateClass = toReplicateClass;
        this.interruptionChecker = interruptionChecker;
        this.taskLogger = taskLogger;
        this.asyncJobCancelSupport = asyncJobCancelSupport;
    }

    @Override
    public void replicate(C ctx, ReplicationCallback<C> callback) {
        // Every later callback call in this run, including cleanup, goes through this wrapper
        // rather than the caller's instance.
        callback = new EventProcessingReplicationCallback<>(callback);
        // Holds the wrapped failure so the finally block can throw it only after cleanup has been
        // attempted.
        LordeTiaException exceptionToThrow = null;
        try     {

            try {
                callback.beforeReplication(ctx);

                // With no data to replicate, splitting and requesting are skipped, but
                // beforeReplication and afterReplication still fire.
                if (ctx.isHasDataToReplicate()) {
                    SplitContexts<D> splitContexts = getSplitContextsFactory().create(splitSysIdNamespace(ctx, callback), ctx);

                    // Each pass checks for interruption, issues requests for ready contexts, then
                    // waits for at least one future; the loop ends only when SplitContexts reports
                    // finished.
                    while(!splitContexts.isFinished()) {
                        interruptionChecker.check();
                        requestInternal(splitContexts, ctx, callback);
                        waitUntilAnyOfFuturesResponded(splitContexts, ctx, callback);
                    }

                    // A second check stops the run if interruption arrived during the last wait,
                    // before the completion log and the wait for processing threads.
                    interruptionChecker.check();
                    taskLogger.log("All %s batches have been downloaded.", getRequestedObjectName(), getClass());

                    allProcessed(ctx);
                }

                callback.afterReplication(ctx);
            } catch (Exception e) {
                // The root cause is inspected so a cancellation wrapped in other exceptions is
                // logged as a user cancellation rather than as a failure.
                if(ExceptionUtils.getRootCause(e) instanceof InterruptedJobException) {
                    taskLogger.log("User has requested to cancel the synchronization.", getClass() );
                }
                else {
                    taskLogger.log("Replication has failed: {}", ExceptionUtils.getStackTrace(e), getClass());
                    logger.info("Replication has failed: {}", ExceptionUtils.getStackTrace(e));
                }
                callback.afterExceptionThrown(e, ctx);
                // Runs after afterExceptionThrown; the cancellation reason is derived from the
                // job's interruption flag in cancelTasks.
                cancelTasks(ctx);

                exceptionToThrow = new LordeTiaException("Replication failed.", e);
            }
        } finally {
            // A replication failure takes precedence over a failure during cleanup
            try {
                callback.finallyCleanup(ctx);
            }catch(Exception e) {
                // A cleanup failure propagates only when replication itself succeeded; otherwise
                // it is logged and the replication exception is thrown from the inner finally.
                if(exceptionToThrow == null) {
                    throw e;
                } else {
                    logger.info("Failed to properly cleanup the synchronization (syncId={}).", ctx.getJobData().getSyncId(), e);
                }
            } finally  {
                if (exceptionToThrow != null) {
                    throw exceptionToThrow;
                }
            }
        }
    }

    /**
     * Delegates the split to the context's sys id range support, logs the ranges and lets the
     * callback see them before any request is made.
     */
    protected List<Range<String>> splitSysIdNamespace(C ctx, ReplicationCallback<C> callback) {
        List<Range<String>> ranges = ctx.getSysIdRangeSupport().split(ctx);
        RangesLogger.log(taskLogger, ranges);
        callback.afterSysIdNamespaceSplit(ranges, ctx);
        return ranges;
    }

    /**
     * Hook for subclasses; its result feeds only the callbacks, while the DataProcessing lambda
     * still returns the value as loaded.
     */
    protected D processLoadedValue(Range<String> range, D value, C ctx, ReplicationCallback<C> callback) {
        return value;
    }

    /**
     * The error future is added only when futures are pending, so a failure reported elsewhere
     * also ends the wait; the returned collection must therefore accept additions.
     */
    protected void waitUntilAnyOfFuturesResponded(SplitContexts<D> splitContexts, C ctx, ReplicationCallback<C> callback) {

        Collection<CompletableFuture<?>> notFinishedFutures =splitContexts.getNotFinishedFutures();

        if(!notFinishedFutures.isEmpty()) {
            notFinishedFutures
                    .add(ctx.getFutureManager().getErrorFuture());
        }

        FutureUtils.waitUntilAnyOfTheFuturesCompletes(notFinishedFutures, interruptionChecker);

        // After waking, errors are checked before finished futures are processed and removed from
        // storage.
        ctx.getFutureManager().checkErrors();
        ctx.getFutureManager().getFutureStorage().processAndRemoveFinished();
    }

    protected void allProcessed(C ctx) {
        FutureStorage futureStorage = ctx.getFutureManager().getFutureStorage();

        // A snapshot copy, so the set waited on does not change if storage is modified while
        // waiting.
        Set<CompletableFuture<?>> dataProcessingFutures = new HashSet<>(futureStorage.getDataProcessingFutures());
        if(!dataProcessingFutures.isEmpty()) {
            taskLogger.log("Waiting for all data processing threads to finish.", getClass() );
            new CompletableFutures(interruptionChecker, dataProcessingFutures).waitForAllToFinish();
            taskLogger.log("Data processing threads finished.", getClass() );
        }
    }

    private void cancelTasks(C ctx) {
        MirrorJobData jobData = ctx.getJobData();
        // For example, a job whose interruption flag is set cancels with CANCEL_REQUESTED; any
        // other failure uses EXCEPTION_OCCURRED.
        CancellationReason reason = jobData.getInterruption().isInterrupted() ? CancellationReason.CANCEL_REQUESTED : CancellationReason.EXCEPTION_OCCURRED;
        asyncJobCancelSupport.cancel(reason, ctx.getFutureManager().getFutureBuilderEntrance(), ctx.getFutureManager().getFutureStorage(), ctx);
    }


    private void requestInternal(SplitContexts<D> splitContexts, C ctx, ReplicationCallback<C> callback) {
        // Only contexts flagged isRequestNextKeysFuture get a new request; the others keep their
        // current future.
        for(SplitContext<D> splitCtx : splitContexts) {

            if(splitCtx.isRequestNextKeysFuture()) {
                Range<String> range = splitCtx.getRange();
                String prefix = RangeUtils.formatForLog(range);

                // The prior future's value is passed on to the overload below, which in this class
                // ignores it.
                D previousValue = splitCtx.getFuture() != null ? splitCtx.getFuture().get() : null;

                // Runs under the range's log prefix so that callback logs from the processing side
                // carry the range.
                DataProcessing<D> dataProcessing = (requestId, value) -> taskLogger.callWithPrefix(prefix, () -> {
                    callback.beforeLoaded(range, ctx);

                    D response = processLoadedValue(range, value, ctx, callback);

                    // For Keys, the processed response is cast and passed with its request id; any
                    // other type only gets afterLoaded.
                    if (Keys.class.equals(toReplicateClass)) {
                        callback.afterKeysLoaded(range, (Keys) response, requestId, ctx);
                    } else {
                        callback.afterLoaded(range, ctx);
                    }

                    return value;
                });

                RequestFuture<D> requestFuture = taskLogger.callWithPrefix(prefix, () -> requestInternal(range, previousValue, ctx, callback, dataProcessing));

                // Replacing the future marks this context as waiting, and the wrapper gives later
                // get calls access to the interruption checker.
                splitCtx.setFuture(new GenericFuture<>(requestFuture.completableFuture(), interruptionChecker));
            }
        }
    }

    /**
     * Brackets the subclass request with beforeKeysRequested and afterKeysRequested; the caller
     * runs it under the range's log prefix.
     */
    protected RequestFuture<D> requestInternal(Range<String> range, D previousValue, C ctx, ReplicationCallback<C> callback, DataProcessing<D> dataProcessing) {
        callback.beforeKeysRequested(range, ctx);

        var future = request(range, ctx, callback, dataProcessing);

        callback.afterKeysRequested(range, ctx);

        return future;
    }

    protected abstract RequestFuture<D> request(Range<String> range, C ctx, ReplicationCallback<C> callback, DataProcessing<D> dataProcessing);

    @FunctionalInterface
    public interface DataProcessing<T> {
        /**
         * Receives the id of the request that produced the value, so callbacks can match results
         * to requests.
         */
        void consume(int requestId, T value);
    }

    /**
     * Pairs the id used for a request with the future that completes with its loaded value.
     */
    public record RequestFuture<D>(int requestId, CompletableFuture<D> completableFuture){}

    protected abstract String getRequestedObjectName();

    protected abstract SplitContextsFactory<C, D> getSplitContextsFactory();
}
