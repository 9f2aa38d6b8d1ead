/*
 * Tracks a resume point for get-keys/get-records replications whose record batches finish
 * asynchronously. Each requested key batch is queued in request order, with a counter of its
 * outstanding record batches and the last sys ids of its keys. As record pages arrive, the
 * matching counter is decremented. Finished items are removed from the head of the queue, and the
 * last removed item's sys ids are emitted as the resume point. An unfinished batch therefore
 * blocks the resume point from moving past it. The queue exists per replication id between
 * beforeReplication and afterReplication or finallyCleanup.
 */
package com.lordeTia.service.mirror.replication.impl.restore;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.SysId;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.KeyBatchId;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationId;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.callbacks.DelegatingReplicationCallback;
import com.lordeTia.service.mirror.tasks.LastSysIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class ResumePointForGetKeyGetRecordsReplicationCallback<C extends GetKeysGetRecordsReplicationContext>
        extends DelegatingReplicationCallback<C> {

    /**
     * One queue per replication in flight; the concurrent map lets parallel replications add and
     * remove their queues.
     */
    private final Map<ReplicationId, Queue<QueueItem>> queues = new ConcurrentHashMap<>();

    @Autowired
    public ResumePointForGetKeyGetRecordsReplicationCallback(SyncRunInterruptionChecker interruptionChecker) {
        super(interruptionChecker);
    }

    @Override
    public void beforeReplication(C ctx) {
        // Must run before any beforeRecordsRequested for this replication; otherwise queues.get
        // returns null and offer throws NullPointerException.
        queues.put(ctx.getReplicationId(), new ConcurrentLinkedQueue<>());
    }

    @Override
    public void afterReplication(C ctx) {
        queues.remove(ctx.getReplicationId());
    }

    @Override
    public void finallyCleanup(C ctx) {
        // ConcurrentHashMap.remove throws on a null key, so cleanup is skipped when no id was ever
        // assigned.
        if (ctx.getReplicationId() != null) {
            queues.remove(ctx.getReplicationId());
        }
    }

    @Override
    public void beforeRecordsRequested(Range<String> range, KeyBatchId keyBatchId, int recordBatchCount, Keys keys, C ctx) {
        Queue<QueueItem> queue = queues.get(ctx.getReplicationId());
        // The resume point for this batch is taken from its last key, split into the parts at the
        // table's sys id index.
        LastSysIds lastSysIds = new LastSysIds(new SysId(keys.getLast())
                .extractKeysAt(ctx.getSourceAndTarget().getSynchronizationTable().getSysIdIndex()));
        // Queue order equals request order, which is the order in which resume points may be
        // emitted.
        queue.offer(new QueueItem(keyBatchId, recordBatchCount, lastSysIds));
    }

    @Override
    public void afterDataLoadedAsync(Range<String> range, RecordsPage recordsPage, Set<String> sysIdsToLoad, RecordList records, C ctx) {
        // An empty record list counts down its batch too, else the batch would hold the head, but
        // emits no resume point.
        recordBatchFinished(recordsPage, records, ctx);
        // An empty page still counts down its batch, but it triggers no draining of the queue.
        if (records.isEmpty()) {
            return;
        }
        List<QueueItem> processedItems = cleanupQueueAndGetLastSysIds(ctx);
        if (!processedItems.isEmpty()) {
            ctx.emitEvent(new ResumePointReachedEvent(getClass().getSimpleName(), range,
                    processedItems.getLast().getLastSysIds()));
        }
    }

    private void recordBatchFinished(RecordsPage recordsPage, RecordList records, C ctx) {
        // Pages without a key batch id do not count down any item.
        if (recordsPage.getKeyBatchId().isEmpty()) {
            return;
        }
        Queue<QueueItem> queue = queues.get(ctx.getReplicationId());
        // Only the first item with a matching id is decremented.
        for (QueueItem queueItem : queue) {
            if (Objects.equals(queueItem.getKeysBatchId(), recordsPage.getKeyBatchId().get())) {
                queueItem.recordBatchFinished();
                break;
            }
        }
    }

    /**
     * Removes finished items from the head and stops at the first unfinished one. For a queue
     * [A(0), B(1), C(0)], it removes A and returns [A], while C waits until B finishes.
     */
    private List<QueueItem> cleanupQueueAndGetLastSysIds(C ctx) {
        List<QueueItem> cleanedItems = new ArrayList<>();
        Queue<QueueItem> queue = queues.get(ctx.getReplicationId());
        // Locking on the context keeps two threads from interleaving peek and poll on the same
        // head.
        synchronized (ctx) {
            boolean hasQueueItemsToCheck = true;
            QueueItem queueItem;
            while (!queue.isEmpty() && hasQueueItemsToCheck) {
                queueItem = queue.peek();
                if (queueItem.isFinished()) {
                    queue.poll();
                    cleanedItems.add(queueItem);
                }
                hasQueueItemsToCheck = queueItem.isFinished();
            }
        }
        return cleanedItems;
    }

    public static class QueueItem {

        private final KeyBatchId keysBatchId;
        private int counter;
        private final LastSysIds lastSysIds;

        public QueueItem(KeyBatchId keysBatchId, int numberOfRecordBatches, LastSysIds lastSysIds) {
            // Zero is allowed and makes the item finished at once, but it leaves the queue only
            // when a later non-empty page drains it.
            Assert.isTrue(numberOfRecordBatches >= 0, "Number of record batches must be >= 0");
            this.keysBatchId = keysBatchId;
            this.counter = numberOfRecordBatches;
            this.lastSysIds = lastSysIds;
        }

        /**
         * Synchronized because pages of the same key batch may finish on different threads.
         */
        public synchronized void recordBatchFinished() {
            this.counter--;
        }

        public KeyBatchId getKeysBatchId() {
            return keysBatchId;
        }

        public synchronized boolean isFinished() {
            return counter == 0;
        }

        public LastSysIds getLastSysIds() {
            return lastSysIds;
        }

    }

}
