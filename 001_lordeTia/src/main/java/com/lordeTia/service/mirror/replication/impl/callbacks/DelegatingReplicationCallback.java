/*
 * Fans each replication hook out to a list of callbacks, calling them in the order they were added
 * with the same arguments. Most hooks wrap each delegate call in InterruptionCheckingRunnable, so
 * the interruption checker runs before and after every delegate. afterExceptionThrown and
 * finallyCleanup call the delegates directly, and processEvent skips the checks when finalCleanup
 * is true. Each hook is a plain forEach, so an exception from a delegate or from the checker
 * propagates to the caller, and the remaining delegates for that hook are not called.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.KeyBatchId;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Replication callback which delegates into other callbacks.
 *
 * @param <C> The type of the context.
 */
public class DelegatingReplicationCallback<C extends ReplicationContext> implements ReplicationCallback<C> {

    /**
     * Delegates are kept in registration order: add appends, and nothing here removes entries.
     * ArrayList.forEach throws ConcurrentModificationException if add changes the list while a
     * hook is iterating it.
     */
    private final List<ReplicationCallback<C>> callbacks = new ArrayList<>();
    /**
     * One wrapper instance serves every hook and every delegate. It keeps only the checker, so
     * reusing it across calls carries no per-call state.
     */
    private final InterruptionCheckingRunnable intCheckingRunnable;

    public DelegatingReplicationCallback(SyncRunInterruptionChecker interruptionChecker) {
        intCheckingRunnable = new InterruptionCheckingRunnable(interruptionChecker);
    }

    /**
     * Duplicates are not filtered, so adding the same callback twice makes every hook call it
     * twice.
     */
    public void add(ReplicationCallback<C> callback) {
        callbacks.add(callback);
    }

    @Override
    public void beforeReplication(C ctx) {
        // For two delegates A and B the sequence is check, A.beforeReplication, check, check,
        // B.beforeReplication, check. Between adjacent delegates the checker therefore runs twice.
        callbacks.forEach(callback ->
            intCheckingRunnable.accept(() -> callback.beforeReplication(ctx))
        );
    }

    @Override
    public void beforeKeysRequested(Range<String> range, C ctx) {
        callbacks.forEach(callback ->
            intCheckingRunnable.accept(() -> callback.beforeKeysRequested(range, ctx))
        );
    }

    @Override
    public void afterKeysRequested(Range<String> range, C ctx) {
        callbacks.forEach(callback ->
            intCheckingRunnable.accept(() -> callback.afterKeysRequested(range, ctx))
        );
    }

    @Override
    public void beforeRecordsRequested(
        Range<String> range,
        KeyBatchId keyBatchId,
        int recordBatchCount,
        Keys keys,
        C ctx
    ) {
        callbacks.forEach(callback ->
            intCheckingRunnable.accept(() -> callback.beforeRecordsRequested(
                range,
                keyBatchId,
                recordBatchCount,
                keys,
                ctx
            ))
        );
    }

    @Override
    public void afterRecordsRequested(
        Range<String> range,
        KeyBatchId keyBatchId,
        int recordBatchCount,
        Keys keys,
        C ctx
    ) {
        callbacks.forEach(callback ->
            intCheckingRunnable.accept(() -> callback.afterRecordsRequested(
                range,
                keyBatchId,
                recordBatchCount,
                keys,
                ctx
            ))
        );
    }

    @Override
    public void beforeLoaded(Range<String> range, C ctx) {
        callbacks.forEach(callback ->
            intCheckingRunnable.accept(() -> callback.beforeLoaded(range, ctx))
        );
    }

    @Override
    public void keysOfRecordsToDownloadLoaded(
        Range<String> range,
        Keys keys,
        List<Keys> keysToDownload,
        KeyBatchId keyBatchId,
        C ctx
    ) {
        callbacks.forEach(callback ->
            intCheckingRunnable.accept(() -> callback.keysOfRecordsToDownloadLoaded(
                range,
                keys,
                keysToDownload,
                keyBatchId,
                ctx
            ))
        );
    }

    @Override
    public void afterLoaded(Range<String> range, C ctx) {
        callbacks.forEach(callback ->
            intCheckingRunnable.accept(() -> callback.afterLoaded(range, ctx))
        );
    }

    @Override
    public void afterKeysLoaded(Range<String> range, Keys keys, int batchNumber, C ctx) {
        callbacks.forEach(callback ->
            intCheckingRunnable.accept(() -> callback.afterKeysLoaded(
                range,
                keys,
                batchNumber,
                ctx
            ))
        );
    }

    @Override
    public void beforeDataRequested(Range<String> range, RecordsPage recordsPage, C ctx) {
        callbacks.forEach(callback ->
            intCheckingRunnable.accept(() -> callback.beforeDataRequested(
                range,
                recordsPage,
                ctx)
            )
        );
    }

    @Override
    public void afterDataLoadedAsync(
        Range<String> range,
        RecordsPage recordsPage,
        Set<String> sysIdsToLoad,
        RecordList records,
        C ctx
    ) {
        callbacks.forEach(callback ->
            intCheckingRunnable.accept(() -> callback.afterDataLoadedAsync(
                range,
                recordsPage,
                sysIdsToLoad,
                records,
                ctx
            ))
        );
    }

    @Override
    public void afterAllDataBatchesFinished(Range<String> range, RecordsPage recordsPage, C ctx) {
        callbacks.forEach(callback ->
            intCheckingRunnable.accept(() -> callback.afterAllDataBatchesFinished(
                range,
                recordsPage,
                ctx
            ))
        );
    }

    @Override
    public void processEvent(ReplicationEvent event, C ctx, boolean finalCleanup) {
        // With finalCleanup true, events reach the delegates with no interruption checks, so the
        // checker cannot stop cleanup-time event handling partway through the list. With false,
        // the usual before-and-after checks apply to each delegate.
        Consumer<Runnable> enclosingCallback = finalCleanup ? Runnable::run : intCheckingRunnable;

        callbacks.forEach(callback -> enclosingCallback.accept(
            () -> callback.processEvent(event, ctx, finalCleanup)
        ));
    }

    @Override
    public void afterReplication(C ctx) {
        callbacks.forEach(callback ->
            intCheckingRunnable.accept(() -> callback.afterReplication(ctx))
        );
    }

    @Override
    public void afterExceptionThrown(Throwable e, C ctx) {
        // No interruption checks here: exception handling reaches each delegate whatever the
        // checker would report, stopping early only if a delegate throws.
        callbacks.forEach(callback -> callback.afterExceptionThrown(e, ctx));
    }

    @Override
    public void finallyCleanup(C ctx) {
        // Cleanup also bypasses the checker, so it reaches every delegate unless one of them
        // throws.
        callbacks.forEach(callback -> callback.finallyCleanup(ctx));
    }

    @Override
    public void afterSysIdNamespaceSplit(List<Range<String>> ranges, C ctx) {
        callbacks.forEach(callback ->
            intCheckingRunnable.accept(() -> callback.afterSysIdNamespaceSplit(ranges, ctx))
        );
    }

    @Override
    public void beforeFastDeleteCountRequested(Range<String> range, C ctx) {
        callbacks.forEach(callback ->
            intCheckingRunnable.accept(() -> callback.beforeFastDeleteCountRequested(range, ctx))
        );
    }

    @Override
    public void afterFastDeleteCountLoaded(
        Range<String> range,
        C ctx,
        Long countInSN,
        boolean canHaveDeletedRecords
    ) {
        // countInSN is a boxed Long passed through untouched, so a null count reaches each
        // delegate as null.
        callbacks.forEach(callback ->
            intCheckingRunnable.accept(
                () -> callback.afterFastDeleteCountLoaded(range, ctx, countInSN, canHaveDeletedRecords)
            )
        );
    }

    /**
     * Checks for interruption before and after running underlying code.
     */
    private static class InterruptionCheckingRunnable implements Consumer<Runnable> {

        private final SyncRunInterruptionChecker interruptionChecker;

        InterruptionCheckingRunnable(SyncRunInterruptionChecker interruptionChecker) {
            this.interruptionChecker = interruptionChecker;
        }

        @Override
        public void accept(Runnable runnable) {
            // Checking before the call lets the checker abort before the delegate starts. If it
            // throws, the runnable is never run.
            interruptionChecker.check();
            runnable.run();
            // Checking after the call lets the checker act on an interruption that arose while the
            // delegate ran, before the next delegate or hook is reached. If runnable.run throws,
            // this second check is skipped.
            interruptionChecker.check();
        }
    }
}
