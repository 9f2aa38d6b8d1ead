/*
 * Removes mirrored records that were synced earlier but are no longer returned for the job's user
 * query. Before replication it runs a keys-only pass over the split ranges through an
 * AllKeysGatheringReplicationCallback and keeps the gathered ids per range. Each loaded page
 * strikes its ids off. What is left goes to NonMatchingDelete: ids up to the resume point are
 * deleted when one is reached, and the rest after replication. The page hook and the resume-point
 * hook share the per-range sets, so both lock the set of the range they touch. The split, page and
 * event hooks return early while the map is empty, which it stays when EnabledChecker turns the
 * feature off.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationEvent;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.UpsertedKeyByKeyReplication;
import com.lordeTia.service.mirror.replication.impl.callbacks.nonMatching.NonMatchingDelete;
import com.lordeTia.service.mirror.replication.impl.callbacks.nonMatching.NonMatchingLogger;
import com.lordeTia.service.mirror.replication.impl.callbacks.sys_id.SysId128;
import com.lordeTia.service.mirror.replication.impl.restore.ResumePointReachedEvent;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSupport;
import com.lordeTia.service.mirror.resume.ResumeSplitCtx;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.scheduler.MirrorJobQuery;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SequencedSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Deletes mirrored records that no longer match the sync query.
 * <p>
 * - on {@link #beforeReplication(ReplicationContext)} the sysIds of all updated records are gathered per range
 * - on {@link #afterDataLoadedAsync(Range, RecordsPage, Set, RecordList, ReplicationContext)} sysIds of received
 * records are removed from the gathered ones
 * - the remaining sysIds are deleted when a resume point is reached and after the replication
 */
public class NonMatchingRecordsDeletingReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {

    private final NonMatchingLogger nonMatchingLogger;
    /**
     * Runs the keys-only pass in beforeReplication; it is typed to ReplicationContext rather than
     * C, because it is handed a freshly built context.
     */
    private final UpsertedKeyByKeyReplication<ReplicationContext> upsertedKeyByKeyReplication;

    /**
     * Range to candidate ids not yet seen in any page of this run; it is replaced by the gathering
     * callback's map in beforeReplication, and its emptiness is what the later hooks test to
     * decide whether to do anything.
     */
    private Map<Range<String>, SequencedSet<SysId128>> allUpdatedSysIds = new ConcurrentHashMap<>();

    /**
     * Collects ids per range during the keys-only pass; it is re-initialised with the current
     * split on each beforeReplication and exposed through getAllKeysGatheringCallback.
     */
    private final AllKeysGatheringReplicationCallback<ReplicationContext> callback = new AllKeysGatheringReplicationCallback<>();

    private final SysIdRangeSupport sysIdRangeSupport;

    /**
     * Shared by all instances; the builder keeps no fields, so one instance serves every call.
     */
    private static final NonMatchingRecordsQueryBuilder nonMatchingRecordsQueryBuilder = new NonMatchingRecordsQueryBuilder();

    private final NonMatchingDelete nonMatchingDelete;
    /**
     * Per-run delete state from NonMatchingDelete.init, passed to every deleteNonMatchingRecords
     * call and to cleanup; it is set only when the feature is enabled, after the ids are loaded.
     */
    private NonMatchingDelete.State state;

    public NonMatchingRecordsDeletingReplicationCallback(final UpsertedKeyByKeyReplication<ReplicationContext> upsertedKeyByKeyReplication,
                                                         final SysIdRangeSupport sysIdRangeSupport,
                                                         final NonMatchingDelete nonMatchingDelete,
                                                         final NonMatchingLogger nonMatchingLogger) {
        this.upsertedKeyByKeyReplication = upsertedKeyByKeyReplication;
        this.sysIdRangeSupport = sysIdRangeSupport;
        this.nonMatchingLogger = nonMatchingLogger;
        this.nonMatchingDelete = nonMatchingDelete;
    }

    @Override
    public void beforeReplication(final C ctx) {
        final var jobData = ctx.getJobData();
        // When disabled, nothing is gathered and state stays unset, so the map stays empty and the
        // later hooks skip their work.
        if (!EnabledChecker.INSTANCE.enabled(jobData, nonMatchingLogger)) { return; }

        // The supplier runs the keys-only pass, swaps in the gathered map and returns the union of
        // all ranges' ids as one set for the logger.
        nonMatchingLogger.loadAllUpdated(() -> {
            final SncEncodedQuery query;
            // On a resumed run the query asks only for ids past each split's last successful id,
            // so ids already handled before the interruption are not gathered again; a fresh run
            // uses an empty query covering every id.
            if (ctx.getResumeStateObject().getResumeSplitContexts().isStateCaptured()) {
                final List<ResumeSplitCtx> splitContexts = ctx.getResumeStateObject().getResumeSplitContexts().getSplitContexts();
                query = new SncEncodedQuery(nonMatchingRecordsQueryBuilder.build(splitContexts));
            } else {
                query = new SncEncodedQuery();
            }

            // The gathering callback must get the same ranges the main replication will use,
            // because afterSysIdNamespaceSplit later insists the two sets of ranges are equal.
            callback.init(ctx.getSysIdRangeSupport().split(ctx));
            final var allUpdatedReplicationContext = new GetKeysGetRecordsReplicationContext(
                    ctx.getJobData(), ctx.getSncTable(),
                    ctx.getGetRecordsBatchSize(),
                    ctx.getGetKeysBatchSize(),
                    ctx.getDataProviderService(),
                    query /* all sysIds in the requested range */, false,
                    ctx.getSourceAndTarget(),
                    jobData.getActivityLog().getEntityId(),
                    ctx.getResumeStateObject(),
                    ctx.getInterruptionChecker(),
                    ReplicationContext.HasDataToReplicate.YES,
                    jobData.getSync().getReferenceFieldType(),
                    GetKeysGetRecordsReplicationContext.RequestRecords.NO, // we only need sysIds
                    sysIdRangeSupport);
            // Returns once the keys-only pass is done; because RequestRecords is NO, only ids
            // reach the callback.
            upsertedKeyByKeyReplication.replicate(allUpdatedReplicationContext, callback);

            // Replaces the map wholesale, so ids gathered in an earlier run are not carried over.
            allUpdatedSysIds = callback.getAllKeysByRange();
            return allUpdatedSysIds.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        });

        // Initialised only after the ids are loaded, so any later hook that deletes finds the
        // state in place.
        state = nonMatchingDelete.init(ctx.getSourceAndTarget(), jobData.getSync(), ctx.getFutureManager(), ctx.getJobData());
    }

    @Override
    public void afterSysIdNamespaceSplit(final List<Range<String>> ranges, C ctx) {
        if (allUpdatedSysIds.isEmpty()) { return; }

        final var innerRanges = allUpdatedSysIds.keySet();
        final var outerRanges = new HashSet<>(ranges);
        // Throws IllegalStateException when the ranges differ, e.g. gathered {[a,m], [n,z]}
        // against a main split of [a,z]; otherwise ids of a range that no page reports would never
        // be struck off and would all be deleted at the end.
        Preconditions.checkState(innerRanges.equals(outerRanges), "Inner and outer replication ranges differ. Inner: %s, outer: %s", innerRanges, ranges);
    }

    @Override
    public void afterDataLoadedAsync(Range<String> range, RecordsPage recordsPage,
                                     Set<String> sysIdsToLoad, RecordList records,
                                     C ctx) {
        if (allUpdatedSysIds.isEmpty()) { return; }

        // Pages find their set by exact range equality, so a page's range must be one of the keys
        // produced by the split.
        final SequencedSet<SysId128> allUpdatedSysIdsOfRange = allUpdatedSysIds.get(range);
        if (allUpdatedSysIdsOfRange == null) { return; } // might be missing in map if new ranges are registered afterwards

        synchronized (allUpdatedSysIdsOfRange) {
            final SynchronizationTable syncTable = ctx.getSourceAndTarget().getSynchronizationTable();
            // Every id present in the page still matches the query and leaves the candidates; ids
            // that are not in the set change nothing.
            records.withValuesOfColumns(syncTable.getSysColumns().getSysIdColumnName(), sysId -> allUpdatedSysIdsOfRange.remove(SysId128.parse(sysId)));

            if (
                    // when view is in the sync
                    ctx.getJobData().getSync().isIncrementalView() &&
                            //and some kind of non-empty query is used
                            !ctx.getJobData().getEncodedQuery().getUserQuery().isEmpty() &&
                            !ctx.getJobData().getEncodedQuery().isOverridesDefault() &&
                            // and first sync has been run
                            ctx.getJobData().getSynchronizeFromDate() != null) {
                // then the keys requested in the incremental sync are kept as candidates for deletion
                allUpdatedSysIdsOfRange.addAll(sysIdsToLoad.stream().map(SysId128::parse).toList());
            }
        }
    }

    @Override
    public void processEvent(final ReplicationEvent event, C ctx, boolean finalCleanup) {
        if (allUpdatedSysIds.isEmpty()) { return; }
        // Only resume-point events trigger a partial delete; all other events are ignored.
        if (event instanceof ResumePointReachedEvent) {
            final var resumePointEvent = (ResumePointReachedEvent) event;

            final var range = resumePointEvent.getRange();
            final var lastSysIds = resumePointEvent.getLastSysIds();

            // only a single last sysId is supported
            if (lastSysIds.size() != 1) {
                // With zero or several last ids nothing is deleted here, and the range's ids wait
                // for afterReplication.
                return;
            }

            final var lastSysId = lastSysIds.getFirst();
            final List<SysId128> sysIdsToDelete = new ArrayList<>();
            final var allUpdatedSysIdsOfRange = allUpdatedSysIds.get(range);
            if (allUpdatedSysIdsOfRange == null) { return; } // might be missing in map if new ranges are registered afterwards
            synchronized (allUpdatedSysIdsOfRange) {
                // Takes ids from the front of the set while each is at most lastSysId and stops at
                // the first larger one, e.g. [a1, b2, c3] with last id b2 deletes a1 and b2 and
                // keeps c3; ids placed after a larger one also wait for afterReplication.
                final var iterator = allUpdatedSysIdsOfRange.iterator();
                boolean canContinue = true;
                while (iterator.hasNext() && canContinue) {
                    final var sysId = iterator.next();
                    if (sysId.compareToIgnoreCase(lastSysId) <= 0) {
                        sysIdsToDelete.add(sysId);
                        iterator.remove();
                    } else {
                        canContinue = false;
                    }
                }
            }

            // Runs after the lock is released, so pages of this range are not blocked while the
            // delete runs; an empty list is passed on as well.
            nonMatchingDelete.deleteNonMatchingRecords(sysIdsToDelete, ctx.getSourceAndTarget(), ctx.getJobData(), state);
        }
    }

    @Override
    public void afterReplication(final C ctx) {
        try {
            // Deletes every id still left in each range, that is, ids gathered at the start that
            // no loaded page contained and no resume point already took.
            for (final Map.Entry<Range<String>, SequencedSet<SysId128>> e : allUpdatedSysIds.entrySet()) {
                nonMatchingDelete.deleteNonMatchingRecords(e.getValue(), ctx.getSourceAndTarget(), ctx.getJobData(), state);
            }
        } finally {
            // The delete state is cleaned up even when a delete throws.
            nonMatchingDelete.cleanup(ctx.getJobData(), state);
        }
    }

    @Override
    public void finallyCleanup(C ctx) {
        // Leaves the instance holding no ids after the run; the next beforeReplication replaces
        // the map anyway.
        allUpdatedSysIds.clear();
    }


    /**
     * Decides whether the feature runs for a job and, when it does not, logs at most one reason
     * through NonMatchingLogger; NOOP turns it off without logging.
     */
    public static class EnabledChecker {
        public static final EnabledChecker NOOP = new EnabledChecker() {
            @Override
            public boolean enabled(final MirrorJobData jobData, NonMatchingLogger nonMatchingLogger) { return false; }
        };
        public static final EnabledChecker INSTANCE = new EnabledChecker();

        public boolean enabled(final MirrorJobData jobData, NonMatchingLogger nonMatchingLogger) {
            // A job without data or a sync never enables the feature, and nothing is logged.
            if (jobData == null || jobData.getSync() == null) { return false; }
            // Every condition must hold: the check flag is on, a non-empty user query does not
            // override the default, the delete type is none of TRUNCATE, DIFF, FAST_DIFF or NONE,
            // a synchronize-from date exists, and no display-value, backup, full-load view,
            // difference or archive-workflow mode applies.
            if (jobData.getSync().isCheckRecordsMatchingQuery() &&
                    jobData.getEncodedQuery() != null &&
                    !jobData.getEncodedQuery().getUserQuery().isEmpty() &&
                    DeleteType.TRUNCATE != jobData.getMirrorJobSync().getDeleteType() &&
                    DeleteType.DIFF != jobData.getMirrorJobSync().getDeleteType() &&
                    DeleteType.FAST_DIFF != jobData.getMirrorJobSync().getDeleteType() &&
                    DeleteType.NONE != jobData.getMirrorJobSync().getDeleteType() &&
                    !jobData.isDisplayValueSync() &&
                    // only after the first sync
                    jobData.getSynchronizeFromDate() != null &&
                    // for override default query all records match the override query
                    !jobData.getEncodedQuery().isOverridesDefault() &&
                    !jobData.getSync().isBackupOrBackupAttachmentType() &&
                    !jobData.getSync().isFullLoadView() &&
                    !jobData.isDifferenceSync() &&
                    !jobData.getSync().isArchiveWorkflow()) {
                // Even when all conditions hold, an incremental view disables the feature, and
                // nothing is logged for it.
                return !jobData.getSync().isIncrementalView();
            } else {
                // Reasons are checked in this order and only the first match is logged, so an
                // archive workflow with delete type NONE logs only the archive reason.
                if (jobData.getSync().isArchiveWorkflow()) {
                    nonMatchingLogger.notLoadingBecauseArchiveWorkflow(jobData);
                    return false;
                } else if (DeleteType.NONE == jobData.getMirrorJobSync().getDeleteType()) {
                    nonMatchingLogger.notLoadingBecauseDeleteStrategyIsNone(jobData);
                    return false;
                } else if (DeleteType.TRUNCATE == jobData.getMirrorJobSync().getDeleteType() ||
                        DeleteType.DIFF == jobData.getMirrorJobSync().getDeleteType() ||
                        DeleteType.FAST_DIFF == jobData.getMirrorJobSync().getDeleteType()) {
                    nonMatchingLogger.notLoadingBecauseDeleteStrategyWillDeleteNonMatchingRecords(jobData);
                    return false;
                } else {
                    // The remaining cases log only when the check flag itself is off while a user
                    // query and a synchronize-from date exist; any other failed condition returns
                    // false silently.
                    if (!jobData.getSync().isCheckRecordsMatchingQuery() &&
                            !MirrorJobQuery.isUserQueryEmpty(jobData.getEncodedQuery()) &&
                            DeleteType.TRUNCATE != jobData.getMirrorJobSync().getDeleteType() &&
                            jobData.getSynchronizeFromDate() != null) {
                        nonMatchingLogger.notLoadingBecauseFeatureIsDisabled();
                    }
                    return false;
                }
            }
        }
    }

    /**
     * Gives access to the same gathering callback instance that beforeReplication runs the
     * keys-only pass through.
     */
    public AllKeysGatheringReplicationCallback<ReplicationContext> getAllKeysGatheringCallback() {
        return callback;
    }
}
