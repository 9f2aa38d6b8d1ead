/*
 * Tracks, for each replication run and each sysId range, the order in which record pages were
 * requested, so a resume point moves forward only once every earlier page of that range is done.
 * beforeReplication creates the run's map and seeds the context with any initial last sysIds.
 * afterSysIdNamespaceSplit gives each range a queue, and beforeDataRequested enqueues each page.
 * Subclasses call storeLastSysIds when a page completes, which may emit a ResumePointReachedEvent,
 * and finallyCleanup drops the run's map. The later callbacks dereference the run's map directly,
 * so beforeReplication must already have run for that replication id.
 */
package com.lordeTia.service.mirror.replication.impl.restore;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationId;
import com.lordeTia.service.mirror.replication.impl.callbacks.DelegatingReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.diff.RangeUtils;
import com.lordeTia.service.mirror.replication.impl.records_by_records.RecordsByRecordsReplicationContext;
import com.lordeTia.service.mirror.tasks.LastSysIds;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class ResumePointForRecordsByRecordsReplicationCallback<C extends RecordsByRecordsReplicationContext> extends DelegatingReplicationCallback<C> {

    /**
     * Outer key is the replication id and inner key the sysId range. Concurrent maps let several
     * runs and ranges update this state at the same time.
     */
    protected final ConcurrentMap<ReplicationId, ConcurrentMap<Range<String>, ResumePointQueue>> resumePointQueues = new ConcurrentHashMap<>();
    private final TaskLogger taskLogger;

    protected ResumePointForRecordsByRecordsReplicationCallback(final SyncRunInterruptionChecker interruptionChecker, final TaskLogger taskLogger) {
        super(interruptionChecker);
        this.taskLogger = taskLogger;
    }

    @Override
    public void beforeReplication(final C ctx) {
        // Uses put, so a second call for the same replication id discards that run's earlier
        // queues.
        resumePointQueues.put(ctx.getReplicationId(), new ConcurrentHashMap<>());

        final Set<Map.Entry<Range<String>, LastSysIds>> initialSysIds = ctx.getInitialLastSysIds().entrySet();
        if (initialSysIds.isEmpty()) return;

        for (final Map.Entry<Range<String>, LastSysIds> entry : initialSysIds) {
            // Restores each range's saved position into the context before any page is requested.
            taskLogger.log("SysId namespace %s will resume from SysId=%s", RangeUtils.toShortString(entry.getKey()), entry.getValue(), getClass());
            ctx.setLastSysId(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void finallyCleanup(final C ctx) {
        resumePointQueues.remove(ctx.getReplicationId());
    }

    @Override
    public void afterSysIdNamespaceSplit(final List<Range<String>> ranges, final C ctx) {
        for (final Range<String> range : ranges) {
            // Replaces any existing queue for the range, which drops pages still pending in it.
            resumePointQueues.get(ctx.getReplicationId()).put(range, new ResumePointQueue());
        }
    }

    @Override
    public void beforeDataRequested(final Range<String> range, final RecordsPage recordsPage, final C ctx) {
        final ResumePointQueue resumePointQueue = resumePointQueues.get(ctx.getReplicationId()).get(range);
        // Pages of a range that got no queue from the split are not tracked, so no resume point is
        // ever emitted for that range.
        if (resumePointQueue == null) {
            taskLogger.logWarning("Failed to store resume info. No queue found.", getClass());
            return;
        }
        resumePointQueue.add(recordsPage);
    }

    @Override
    public abstract void afterDataLoadedAsync(final Range<String> range, final RecordsPage recordsPage, final Set<String> sysIdsToLoad, RecordList records, final C ctx) ;

    /**
     * With null records, the context's current last sysIds for the range are reused. Otherwise the
     * values are read from the last row, one per sys column in the sync table's column order. An
     * empty record list leaves lastSysIds null, so the page is never marked finished.
     */
    protected void storeLastSysIds(final Range<String> range, final RecordsPage recordsPage, final RecordList records, final C ctx) {
        LastSysIds lastSysIds = null;
        if (records == null) {
            lastSysIds = ctx.getLastSysIds(range);
        } else {
            final Optional<RecordRow> lastRow = records.getMaybeLast();
            if (lastRow.isPresent()) {
                final SynchronizationTable syncTable = ctx.getSourceAndTarget().getSynchronizationTable();
                lastSysIds = new LastSysIds(syncTable.getSysColumnsList().size());
                for (final SysColumns sysColumns : syncTable.getSysColumnsList()) {
                    lastSysIds.add(lastRow.get().getValueOfColumn(sysColumns.getSysIdColumnName()));
                }
            }
        }

        if (lastSysIds == null) return;

        final ResumePointQueue resumePointQueue = resumePointQueues.get(ctx.getReplicationId()).get(range);
        if (resumePointQueue == null) {
            taskLogger.logWarning("Failed to store resume info. No queue found.", getClass());
            return;
        }
        // Marks this page finished and drains finished pages from the queue head. The result is
        // empty while an older page of the range is still open.
        final ResumePointQueue.ResumePointItem resumePointItem = resumePointQueue.finish(recordsPage, lastSysIds);
        if (resumePointItem.isEmpty()) return;

        // The event source is this subclass's simple name, and the event carries the newest sysIds
        // up to which all pages are done.
        ctx.emitEvent(new ResumePointReachedEvent(getClass().getSimpleName(), range, resumePointItem.getLastSysIds()));
    }

    @Override
    public abstract void afterAllDataBatchesFinished(final Range<String> range, final RecordsPage recordsPage, final C ctx);
}
