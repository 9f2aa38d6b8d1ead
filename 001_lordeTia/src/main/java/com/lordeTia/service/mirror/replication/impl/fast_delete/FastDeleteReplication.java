/*
 * Finds records that are missing at the source but still in the mirror, by narrowing key ranges
 * step by step. For each range, request fetches the source count and maximum update date in a
 * worker thread. In the data processing thread it compares these with the mirror table's row count
 * for the range and decides whether to split the range, diff-sync it, or leave it.
 * waitUntilAnyOfFuturesResponded reads each completed response, queues new split contexts for
 * subranges, starts runDiffSync for a range marked for diffing, and marks the aggregate context
 * processed so it can be removed. runDiffSync pages every source key in the range and streams the
 * keys against the mirror through a comparator that checks for deletions.
 */
package com.lordeTia.service.mirror.replication.impl.fast_delete;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SysId;
import com.lordeTia.service.mirror.dataProvider.EmptyToMirrorBatchVerifier;
import com.lordeTia.service.mirror.dataProvider.SNAndMirrorDBDataLoader;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.KeysProvider;
import com.lordeTia.service.mirror.replication.KeysRequest;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.async.futures.Result;
import com.lordeTia.service.mirror.replication.impl.SplitContext;
import com.lordeTia.service.mirror.replication.impl.SplitContexts;
import com.lordeTia.service.mirror.replication.impl.SplitContextsFactory;
import com.lordeTia.service.mirror.replication.impl.StepByStepReplication;
import com.lordeTia.service.mirror.replication.impl.cancel.AsyncJobCancelSupport;
import com.lordeTia.service.mirror.replication.impl.diff.RangeUtils;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.streamingComparator.ComparisonResult;
import com.lordeTia.streamingComparator.Options;
import com.lordeTia.streamingComparator.StreamingComparator;
import com.lordeTia.streamingComparator.StreamingComparatorImpl;
import com.lordeTia.streamingComparator.options.CheckDeleted;
import com.lordeTia.streamingComparator.options.EmptyBatchMeansNoMoreRecords;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FastDeleteReplication extends StepByStepReplication<FastDeleteReplication.Response, FastDiffReplicationContext> {

    private final AggregateProvider aggregateProvider;
    private final KeysProvider keysProvider;
    private final TaskLogger taskLogger;
    private final FastDeleteRangeSplitter fastDeleteRangeSplitter;
    private final MirrorDatabases mirrorDatabases;
    private final FastDeleteSplitContextsFactory fastDeleteSplitContextsFactory;
    private final FastDiffLogger fastDiffLogger;

    @Autowired
    public FastDeleteReplication(SyncRunInterruptionChecker interruptionChecker,
                                 TaskLogger taskLogger, AsyncJobCancelSupport asyncJobCancelSupport,
                                 AggregateProvider aggregateProvider, KeysProvider keysProvider, FastDeleteRangeSplitter fastDeleteRangeSplitter,
                                 MirrorDatabases mirrorDatabases) {
        super(interruptionChecker, taskLogger, asyncJobCancelSupport, Response.class);
        this.aggregateProvider = aggregateProvider;
        this.keysProvider = keysProvider;
        this.taskLogger = taskLogger;
        this.fastDeleteRangeSplitter = fastDeleteRangeSplitter;
        this.mirrorDatabases = mirrorDatabases;
        // The split contexts factory and the logger helper are built here rather than injected,
        // and both share the injected task logger.
        fastDeleteSplitContextsFactory = new FastDeleteSplitContextsFactory(taskLogger);
        fastDiffLogger = new FastDiffLogger(taskLogger);
    }

    @Override
    protected void waitUntilAnyOfFuturesResponded(SplitContexts<Response> splitContexts, FastDiffReplicationContext ctx, ReplicationCallback<FastDiffReplicationContext> callback) {

        // The waiting itself is left to the base class; afterwards only futures that are already
        // done are handled, and the rest are left for a later call.
        super.waitUntilAnyOfFuturesResponded(splitContexts, ctx, callback);

        // The list is created lazily, so nothing is allocated when no response yields subranges.
        // New contexts are collected here and added after the loop rather than while splitContexts
        // is being iterated.
        List<SplitContext<Response>> newSplitContexts = null;
        for (SplitContext<Response> splitContext : splitContexts) {
            if (splitContext.getFuture() != null && splitContext.getFuture().isDone()) {
                Response response = splitContext.getFuture().get();
                fastDiffLogger.processingResponse(response);

                // Each subrange becomes its own aggregate split context, so a range that may hold
                // deletions keeps being narrowed until it is small enough for a diff sync.
                for (Range<String> rangeToAdd : response.rangesToExplore()) {
                    if (newSplitContexts == null) {
                        newSplitContexts = new ArrayList<>(response.rangesToExplore().size());
                    }
                    newSplitContexts.add(getSplitContextsFactory().create(rangeToAdd, ctx));
                }

                // The source count is passed as the expected key count, so the key paging in
                // runDiffSync keeps going while fewer keys than that have arrived. The diff sync
                // runs as its own future under a fresh request id.
                response.rangeToDiffSync().ifPresent(rangeToDiffSync ->
                        runDiffSync(rangeToDiffSync, ctx.generateRequestId(), response.aggregateResponse().getCount(), ctx, callback)
                );

                // Only aggregate contexts carry the processed flag. Setting it lets isFinished
                // become true, so the removal below can drop the context.
                if (splitContext instanceof FastDeleteAggregateSplitContext) {
                    ((FastDeleteAggregateSplitContext) splitContext).markResponseProcessed();
                    fastDiffLogger.logSplitContextProcessed(splitContext);
                }
            }
        }

        if (newSplitContexts != null) {
            splitContexts.addAll(newSplitContexts);
        }
        // For an aggregate context, isRequestNextKeysFuture is false once it is finished, so this
        // removes exactly the finished ones.
        splitContexts.removeIf(splitContext -> splitContext.isFinished() && !splitContext.isRequestNextKeysFuture());
    }

    @Override
    protected RequestFuture<Response> request(Range<String> range, FastDiffReplicationContext ctx, ReplicationCallback<FastDiffReplicationContext> callback, DataProcessing<Response> dataProcessing) {

        // The same id is handed to dataProcessing.consume in the last stage, which ties the
        // consumed response to this request.
        int requestId = ctx.generateRequestId();
        Result<AggregateResponse, Response> result = ctx.getFutureManager()
                .buildFuture(requestId, AggregateResponse.class, Response.class, builder -> builder
                        .doInWorkerThread(() -> {
                            // Worker stage: the callback is notified before the remote aggregate
                            // call for this range is made.
                            callback.beforeFastDeleteCountRequested(range, ctx);
                            return aggregateProvider.getAggregate(range, ctx);
                        })
                        .doInDataProcessingThread(response -> {
                            MirrorJobData jobData = ctx.getJobData();
                            // This is the reference maximum update date from the job. A source
                            // maximum later than it means records changed, so matching counts
                            // alone cannot rule out deletions.
                            Date maxSysUpdatedOn = jobData.getMaxSysUpdatedOnFromAggregate();
                            String mirrorTableName = ctx.getSourceAndTarget().getMigration().getTargetName();
                            String sysIdColumnNameInDb = jobData.getSncTable().getMainTable().getSysColumns().getSysIdColumnName();
                            // The mirror count is taken per range in the data processing thread,
                            // using the main table's sys id column name in the database.
                            Long countInMirrorDb = getCountInMirrorDb(jobData.getSync().getMirrorDbPriorityId(), range, mirrorTableName, sysIdColumnNameInDb);
                            Long countInSN = response.getCount().longValue();
                            Date maxSysUpdatedOnSN = response.getMaxAsDate();
                            // Objects.equals compares the boxed Long values, so a null mirror
                            // count counts as a mismatch. For example, 1,000 source records
                            // against 1,003 mirror rows leads to exploring the range. 1,000
                            // against 1,000 with a source maximum not after the job's maximum is
                            // treated as having no deletions.
                            boolean canHaveDeletedRecords = !Objects.equals(countInMirrorDb, countInSN) || (maxSysUpdatedOnSN != null && maxSysUpdatedOnSN.after(maxSysUpdatedOn));

                            ImmutableList<Range<String>> rangesToExplore = ImmutableList.of();
                            Range<String> rangeToDiffSync = null;

                            if (canHaveDeletedRecords) {
                                taskLogger.log("The range %s can contain deleted records. Splitting it into smaller chunks.", RangeUtils.formatForLog(range), getClass());
                                // The splitter asks for ceil(count / keys batch size) subranges,
                                // clamped between 1 and the worker thread count. For example,
                                // 2,500 records with a batch size of 1,000 gives 3. It returns an
                                // empty list when that number is 1, and then the whole range goes
                                // to diff sync.
                                rangesToExplore = fastDeleteRangeSplitter.split(range, ctx, countInSN);
                                if(!rangesToExplore.isEmpty()){
                                    taskLogger.log("Split %s into ranges: %s", RangeUtils.formatForLog(range), RangeUtils.formatForLog(rangesToExplore), getClass());
                                }else{
                                    rangeToDiffSync = range;
                                    taskLogger.log("Range to run diff sync: %s.", rangeToDiffSync, getClass());
                                }
                            } else {
                                // In this branch rangesToExplore stays empty and rangeToDiffSync
                                // stays null, so the response triggers no further work.
                                taskLogger.log("Counts in DB and SN match. sys_updated_on <= %s", maxSysUpdatedOn, getClass());
                                taskLogger.log("No deleted records.", getClass());
                            }

                            // The callback learns the outcome for the range before the response is
                            // built.
                            callback.afterFastDeleteCountLoaded(range, ctx, countInSN, canHaveDeletedRecords);
                            return new Response(response, rangesToExplore, Optional.ofNullable(rangeToDiffSync), range);
                        })
                        .doInDataProcessingThread(it -> {
                            dataProcessing.consume(requestId, it);
                            return it;
                        })
                        .close());

        return new RequestFuture<>(requestId, result.getLast());
    }

    private Long getCountInMirrorDb(Long mirrorDbId, Range<String> range, String mirrorTableName, String sysIdColumnName) {
        // The count is limited to mirror rows whose sys id column falls inside the range, on the
        // mirror database selected by its id.
        Conditions rangeConditions = Conditions.withRange(sysIdColumnName, range);
        taskLogger.log("Counting rows in mirror table '%s' for the range.", mirrorTableName, getClass());
        Long numberOfRows = mirrorDatabases.findByMirrorDbId(mirrorDbId)
                .getMirrorDatabaseService().getNumberOfRows(mirrorTableName, rangeConditions);
        taskLogger.log("Number of row in mirror table '%s' for the range: %,d", mirrorTableName, numberOfRows, getClass());
        return numberOfRows;
    }

    @Override
    protected SplitContextsFactory<FastDiffReplicationContext, Response> getSplitContextsFactory() {
        return fastDeleteSplitContextsFactory;
    }

    @Override
    protected String getRequestedObjectName() {
        return "GetCountAndMaxUpdatedDate";
    }

    /**
     * request sets at most one of rangesToExplore and rangeToDiffSync: subranges, a range to diff,
     * or neither. The original range is kept for logging.
     */
    public record Response(AggregateResponse aggregateResponse,
                           ImmutableList<Range<String>> rangesToExplore,
                           Optional<Range<String>> rangeToDiffSync,
                           Range<String> range) {
    }

    /**
     * Every message here except the keys-request one is logged only when delete-strategy debugging
     * is enabled.
     */
    private record FastDiffLogger(TaskLogger taskLogger) {
        public void processingResponse(FastDeleteReplication.Response response) {
            if (taskLogger.isDebugDeleteStrategyEnabled()) {
                taskLogger.log("Processing a response for %s. Range to diff: %s, ranges to explore: %s", response.range(), response.rangeToDiffSync(), response.rangesToExplore(), getClass());
            }
        }

        public void logSplitContextProcessed(SplitContext<?> splitContext) {
            if (taskLogger.isDebugDeleteStrategyEnabled()) {
                taskLogger.logTrace("SplitContext of %s marked as processed.", RangeUtils.formatForLog(splitContext.getRange()), getClass());
            }
        }

        public void logRequestingKeysForDiff(int batchNumber) {
            // The first batch is logged without a number; later batches show their index.
            if (batchNumber == 0) {
                taskLogger.log("Requesting keys for diff. sync.", getClass());
            } else {
                taskLogger.log("Requesting keys for diff. sync. (batch #%d)", batchNumber, getClass());
            }
        }

        public void logDefineDiffSyncThreads(Range<String> range) {
            if (taskLogger.isDebugDeleteStrategyEnabled()) {
                taskLogger.log("Defining Diff sync. thread for: %s.", range, getClass());
            }
        }
    }

    private void runDiffSync(Range<String> range, int requestId, Long expectedKeyCount, FastDiffReplicationContext ctx, ReplicationCallback<FastDiffReplicationContext> callback) {

        fastDiffLogger.logDefineDiffSyncThreads(range);

        ctx.getFutureManager()
                .buildFuture(requestId, Keys.class, Void.class, builder -> builder
                        .doInWorkerThread(() -> {
                            // Worker stage: pages through all source keys in the range and joins
                            // the batches into one Keys value.
                            int batchNumber = 0;
                            Keys keys = null;
                            Keys keysResponse;
                            do {
                                fastDiffLogger.logRequestingKeysForDiff(batchNumber);

                                LastSysIds lastSysIds;
                                // The first request starts from an empty cursor sized to the
                                // sys-column count. Later ones resume after the last key received
                                // so far, taking the key parts at the sys id index.
                                if (batchNumber == 0) {
                                    lastSysIds = LastSysIds.create(ctx.getKeysTable().getSysColumnsList().size());
                                } else {
                                    lastSysIds = new LastSysIds(new SysId(keys.getLast()).extractKeysAt(ctx.getKeysTable().getSysIdIndex()));
                                }

                                KeysRequest keysRequest = new KeysRequest(ctx.getJobData().getSync().getMirrorDbId(), ctx.getKeysTable(),
                                        new SncEncodedQuery(), null, lastSysIds, ctx.getGetKeysBatchSize(),
                                        ctx.getDataProviderService(), range, null, new KeysRequest.IncludeAnotherColumnsDisabled());
                                keysResponse = keysProvider.getKeys(keysRequest);
                                // Batches are accumulated, so keys.getLast() in the next round is
                                // the last key of everything fetched so far.
                                keys = keys == null ? keysResponse : keys.join(keysResponse);
                                batchNumber++;
                            } while (keysResponse.getCount().intValue() == ctx.getGetKeysBatchSize() || (keysResponse.getCount().intValue() > 0 && expectedKeyCount != null && keys.getCount().intValue() < expectedKeyCount));

                            return keys;
                        })
                        .consumeInDataProcessingThread(keys -> {
                            // The collected keys reach the loader through a provider that gives
                            // out each key at most once, filtered by the requested range.
                            StaticKeysProvider staticKeysProvider = StaticKeysProvider.fromReferenceOfSet(keys.toOrderedSet());
                            SNAndMirrorDBDataLoader dataLoader = new SNAndMirrorDBDataLoader(ctx.getGetKeysBatchSize(), false, staticKeysProvider,
                                    ctx.getJobData(), range, ctx.getSourceAndTarget(), null,
                                    EmptyBatchMeansNoMoreRecords.YES, EmptyToMirrorBatchVerifier.DISABLED, taskLogger);
                            StreamingComparator streamingComparator = new StreamingComparatorImpl(dataLoader, taskLogger, new Options(CheckDeleted.YES));

                            // This counts the sys ids reported as removed across all comparison
                            // batches, and is used only for the final log line.
                            int deleted = 0;
                            try {
                                while (streamingComparator.hasNext()) {
                                    Keys keysPerBatch = streamingComparator.requestKeysBatch(ctx);
                                    callback.beforeLoaded(range, ctx);
                                    taskLogger.log("Loading SysIds from mirror DB and comparing with SysIds from ServiceNow.", getClass());
                                    streamingComparator.requestMirroredBatch();
                                    ComparisonResult comparisonResult = streamingComparator.loadBatchAndCompare();
                                    // Each batch's comparison result is published on the context
                                    // under this range and replaces the previous batch's result,
                                    // so other code can read it during the callbacks.
                                    ctx.addComparisonResult(range, comparisonResult);
                                    deleted += comparisonResult.removedSysIds().size();
                                    callback.afterKeysLoaded(range, keysPerBatch, requestId, ctx);
                                }
                                taskLogger.log("Diff. delete finished. Deleted: %,d", deleted, getClass());
                            } finally {
                                // Runs even when the comparison throws, so the context's map keeps
                                // no entry for a range whose diff sync has ended.
                                ctx.removeComparisonResult(range);
                            }

                        }).close());
    }
}
