/*
 * Wraps one callback. For each hook it forwards the call with the same arguments, then drains the
 * context's event queue by passing each polled event to the wrapped callback's processEvent.
 * Ordinary hooks, including afterExceptionThrown, drain with finalCleanup false; finallyCleanup
 * drains with true; processEvent drains with whatever flag it received. The delegate always runs
 * before the drain, so events it queues during a hook are handled before control returns. Drained
 * events go straight to the delegate rather than back through this decorator, so handling one
 * event does not recurse into another drain.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.replication.KeyBatchId;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationEvent;

import java.util.List;
import java.util.Set;

/**
 * Decorator for another callback.
 * Process mirror events ({@link ReplicationEvent}) scheduled to be run for given break point.
 * Pending events are processed after each call to the decorated callback.
 *
 * @param <C> Expected replication context instance {@link ReplicationContext}.
 */
public class EventProcessingReplicationCallback<C extends ReplicationContext> implements ReplicationCallback<C> {

    /**
     * Receives every hook and every drained event. Its processEvent decides what each event does.
     */
    private final ReplicationCallback<C> callback;

    public EventProcessingReplicationCallback(ReplicationCallback<C> callback) {
        this.callback = callback;
    }

    @Override
    public void beforeReplication(C ctx) {
        callback.beforeReplication(ctx);
        // Draining after the delegate rather than before means events queued by the delegate's
        // beforeReplication are processed within this same call.
        processEvents(ctx);
    }

    @Override
    public void afterSysIdNamespaceSplit(List<Range<String>> ranges, C ctx) {
        callback.afterSysIdNamespaceSplit(ranges, ctx);
        processEvents(ctx);
    }

    @Override
    public void beforeKeysRequested(Range<String> range, C ctx) {
        callback.beforeKeysRequested(range, ctx);
        processEvents(ctx);
    }

    @Override
    public void afterKeysRequested(Range<String> range, C ctx) {
        callback.afterKeysRequested(range, ctx);
        processEvents(ctx);
    }

    @Override
    public void beforeLoaded(Range<String> range, C ctx) {
        callback.beforeLoaded(range, ctx);
        processEvents(ctx);
    }

    @Override
    public void beforeRecordsRequested(
        Range<String> range,
        KeyBatchId keyBatchId,
        int recordBatchCount,
        Keys keys,
        C ctx
    ) {
        callback.beforeRecordsRequested(range, keyBatchId, recordBatchCount, keys, ctx);
        processEvents(ctx);
    }

    @Override
    public void afterRecordsRequested(
        Range<String> range,
        KeyBatchId keyBatchId,
        int recordBatchCount,
        Keys keys,
        C ctx
    ) {
        callback.afterRecordsRequested(range, keyBatchId, recordBatchCount, keys, ctx);
        processEvents(ctx);
    }

    @Override
    public void afterLoaded(Range<String> range, C ctx) {
        callback.afterLoaded(range, ctx);
        processEvents(ctx);
    }

    @Override
    public void afterKeysLoaded(Range<String> range, Keys keys, int batchNumber, C ctx) {
        callback.afterKeysLoaded(range, keys, batchNumber, ctx);
        processEvents(ctx);
    }

    @Override
    public void beforeDataRequested(Range<String> range, RecordsPage recordsPage, C ctx) {
        callback.beforeDataRequested(range, recordsPage, ctx);
        processEvents(ctx);
    }

    @Override
    public void afterDataLoadedAsync(
        Range<String> range,
        RecordsPage recordsPage,
        Set<String> sysIdsToLoad,
        RecordList records,
        C ctx
    ) {
        callback.afterDataLoadedAsync(range, recordsPage, sysIdsToLoad, records, ctx);
        processEvents(ctx);
    }

    @Override
    public void afterAllDataBatchesFinished(Range<String> range, RecordsPage recordsPage, C ctx) {
        callback.afterAllDataBatchesFinished(range, recordsPage, ctx);
        processEvents(ctx);
    }

    @Override
    public void processEvent(ReplicationEvent event, C ctx, boolean finalCleanup) {
        callback.processEvent(event, ctx, finalCleanup);
        // Events that the delegate queued while it handled this event are drained here. The drain
        // uses the finalCleanup value that was passed in.
        processEvents(ctx, finalCleanup);
    }

    @Override
    public void afterReplication(C ctx) {
        callback.afterReplication(ctx);
        processEvents(ctx);
    }

    @Override
    public void afterExceptionThrown(Throwable e, C ctx) {
        callback.afterExceptionThrown(e, ctx);
        // After an exception the queue is still drained, but with finalCleanup false, so pending
        // events get ordinary rather than cleanup handling.
        processEvents(ctx);
    }

    @Override
    public void finallyCleanup(C ctx) {
        callback.finallyCleanup(ctx);
        // The queue is drained even after cleanup, with finalCleanup true.
        processEvents(ctx, true);
    }

    @Override
    public void keysOfRecordsToDownloadLoaded(
        Range<String> range,
        Keys keys,
        List<Keys> keysToDownload,
        KeyBatchId keyBatchId,
        C ctx
    ) {
        callback.keysOfRecordsToDownloadLoaded(range, keys, keysToDownload, keyBatchId, ctx);
        processEvents(ctx);
    }

    @Override
    public void beforeFastDeleteCountRequested(Range<String> range, C ctx) {
        callback.beforeFastDeleteCountRequested(range, ctx);
        processEvents(ctx);
    }

    @Override
    public void afterFastDeleteCountLoaded(
        Range<String> range,
        C ctx,
        Long countInSN,
        boolean canHaveDeletedRecords
    ) {
        callback.afterFastDeleteCountLoaded(range, ctx, countInSN, canHaveDeletedRecords);
        processEvents(ctx);
    }

    /**
     * Passes the given finalCleanup value to the delegate for every drained event.
     */
    private void processEvents(C ctx, boolean finalCleanup) {
        // hasEvent is re-checked after every event, so events that callback.processEvent enqueues
        // while running are handled in this same loop. For example, with queue [E1], handling E1
        // adds E2; the loop then polls E2 and stops after it if nothing else was added.
        while (ctx.hasEvent()) {
            callback.processEvent(ctx.pollEvent(), ctx, finalCleanup);
        }
    }

    private void processEvents(C ctx) {
        // Every hook except processEvent and finallyCleanup uses this overload, so the events they
        // drain are never treated as cleanup.
        processEvents(ctx, false);
    }
}
