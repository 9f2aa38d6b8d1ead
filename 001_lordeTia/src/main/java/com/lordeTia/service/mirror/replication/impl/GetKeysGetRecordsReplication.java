/*
 * Replicates one key range step by step: the superclass requests the next batch of keys, and this
 * class downloads the full records for the keys of the previous batch. Each step records the last
 * sys ids reached. It then either chains the next keys request after all record downloads finish,
 * or issues both at once. Records are fetched in partitions through a ParallelTaskLimiter, each
 * partition built by the future manager as a worker step that fetches and a data processing step
 * that passes the records to the callback. Subclasses supply the records provider and may filter
 * keys or change the partition size.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SysId;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.KeyBatchId;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.RecordsProvider;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.service.mirror.replication.RecordsRequestImpl;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.async.futures.Result;
import com.lordeTia.service.mirror.replication.impl.cancel.AsyncJobCancelSupport;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.IntegerHolder;
import com.lordeTia.util.thread.concurrency.ParallelTaskLimiter;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public abstract class GetKeysGetRecordsReplication<C extends GetKeysGetRecordsReplicationContext>
        extends StepByStepReplication<Keys, C> {

    public GetKeysGetRecordsReplication(SyncRunInterruptionChecker interruptionChecker, TaskLogger taskLogger,
                                        AsyncJobCancelSupport asyncJobCancelSupport) {
        super(interruptionChecker, taskLogger, asyncJobCancelSupport, Keys.class);
    }

    private LastSysIds getLastSysIds(Range<String> range, C ctx, Keys keys) {
        // No previous keys means this is the first step for the range, so the start position comes
        // from the context.
        if (keys == null) {
            return ctx.getInitialLastSysIds(range);
        }
        // Otherwise the last key of the previous batch, read at the sys id index of the keys
        // table, becomes the new start position.
        return new LastSysIds(new SysId(keys.getLast()).extractKeysAt
                (ctx.getKeysTable().getSysIdIndex()));
    }

    @Override
    protected RequestFuture<Keys> requestInternal(Range<String> range, Keys previousKeys, C ctx,
                                                  ReplicationCallback<C> callback,
                                                  DataProcessing<Keys> dataProcessing) {
        LastSysIds lastSysIds = getLastSysIds(range, ctx, previousKeys);
        ctx.getLastSysIds().put(range, lastSysIds);
        ctx.getFloatingRangeCtx().move(range, lastSysIds);
        RequestFuture<Keys> keysFuture;

        if (ctx.isSendGetKeysAfterAllGetRecordsDownloaded()) {
            // The id is read before the keys request exists, and it is used both for the records
            // batch id and for the returned RequestFuture.
            int keysRequestId = ctx.getCurrentRequestId();
            // The next keys request starts only after every records partition of the previous
            // batch has finished. On the first step previousKeys is null, so nothing is downloaded
            // and the keys request follows at once.
            CompletableFuture<Keys> result = issueGetAndStoreRecords(
                    range,
                    previousKeys,
                    new KeyBatchId(range, keysRequestId),
                    ctx,
                    ctx.getJobData(),
                    callback
            ).thenCompose(v -> super.requestInternal(
                    range,
                    previousKeys,
                    ctx,
                    callback,
                    dataProcessing
            ).completableFuture());

            keysFuture = new RequestFuture<>(keysRequestId, result);

        } else {
            keysFuture = super.requestInternal(
                    range,
                    previousKeys,
                    ctx,
                    callback,
                    dataProcessing
            );
            // The records future returned here is not kept; the records are fetched while the keys
            // request runs, and the caller waits only on the keys request.
            issueGetAndStoreRecords(
                    range,
                    previousKeys,
                    new KeyBatchId(range, keysFuture.requestId()),
                    ctx,
                    ctx.getJobData(),
                    callback
            );
        }
        return keysFuture;
    }

    protected Keys getKeysOfRecordsToDownload(Keys keys, Range<String> range, C ctx) {
        // Hook for subclasses. By default records are downloaded for exactly the previous keys, or
        // for none when there are no previous keys.
        return keys != null ? keys : Keys.empty();
    }

    private CompletableFuture<Void> issueGetAndStoreRecords(
            Range<String> range,
            Keys keys,
            KeyBatchId keyBatchId,
            C ctx,
            MirrorJobData mirrorJobData,
            ReplicationCallback<C> callback
    ) {
        IntegerHolder from = new IntegerHolder();
        Keys keysToDownload = getKeysOfRecordsToDownload(keys, range, ctx);
        int partitionBatchSize = getPartitionBatchSize(ctx);
        List<Keys> partitions = keysToDownload.partition(partitionBatchSize);
        // The callback is told about the partitions even when records requests are disabled or
        // there are no keys.
        callback.keysOfRecordsToDownloadLoaded(range, keys, partitions, keyBatchId, ctx);
        
        if (ctx.isRecordsRequestsEnabled() && keysToDownload.getCount() > 0) {
            callback.beforeRecordsRequested(range, keyBatchId, partitions.size(), keysToDownload, ctx);

            ParallelTaskLimiter parallelTaskLimiter = ParallelTaskLimiter.batches(
                    partitions,
                    partition -> {
                        RecordsPage recordsPage = new RecordsPage(keyBatchId,
                                range, from.getValue(), partitionBatchSize, partition.batchNumber());

                        RecordsRequest req = createRecordsRequest(range, ctx, mirrorJobData, partition.elements(), recordsPage);

                        // Each task takes the current offset and then advances it by the
                        // get-records batch size, so offsets follow the order in which the limiter
                        // calls this function. Example: a batch size of 100 and three partitions
                        // give offsets 0, 100 and 200.
                        from.setValue(from.getValue() + ctx.getGetRecordsBatchSize());
                        return callRecordsRequestAsync(ctx, callback, req);
                    }
            ).startWithParallelism(ctx.getSendGetKeysAfterAllGetRecordsDownloadedParallelism());

            // Runs right after startWithParallelism returns; the finish of the tasks is tracked
            // separately through allFinishedFuture.
            callback.afterRecordsRequested(range, keyBatchId, partitions.size(), keysToDownload, ctx);

            return parallelTaskLimiter.allFinishedFuture();
        }
        // An already completed future lets a chained keys request go ahead without waiting.
        return CompletableFuture.completedFuture(null);
    }

    protected CompletableFuture<?> callRecordsRequestAsync(C ctx, ReplicationCallback<C> callback, RecordsRequest req) {
        // The records page id becomes the id of the built future.
        int requestId = req.getRecordsPage().getId();

        Result<RecordList, Void> result = ctx.getFutureManager().buildFuture(
                requestId,
                RecordList.class,
                Void.class,
                builder -> (
                        builder
                                .doInWorkerThread(() -> callRecordsRequest(ctx, callback, req))
                                .consumeInDataProcessingThread(records ->
                                        callback.afterDataLoadedAsync(req.getRecordsPage().getRange(),
                                                req.getRecordsPage(), req.getSysIds(), records, ctx)
                                )
                                .close()
                )
        );

        // Only the first future of the Result is returned, and the limiter tracks this partition
        // through it.
        return result.getFirst();
    }

    protected RecordList callRecordsRequest(C ctx, ReplicationCallback<C> callback, RecordsRequest req) {
        return getRecordsProvider(ctx).getAndStoreRecords(req, ctx, callback);
    }

    protected RecordsRequest createRecordsRequest(Range<String> range, C ctx, MirrorJobData jobData, Keys partition, RecordsPage recordsPage) {
        SncEncodedQuery sncEncodedQuery;

        // The encoded query from the context is sent only for an incremental view that syncs from
        // a date or by difference; every other case sends a new SncEncodedQuery built with no
        // arguments.
        if (jobData.getSync().isIncrementalView() && (jobData.getSynchronizeFromDate() != null ||
                jobData.isDifferenceSync())) {
            sncEncodedQuery = ctx.getEncodedQuery();
        } else {
            sncEncodedQuery = new SncEncodedQuery();
        }

        return new RecordsRequestImpl(jobData.getSync().getMirrorDbPriorityId(),
                jobData.getSync().getSnowObject().getDataFormat(), ctx.getSourceAndTarget().getSynchronizationTable(),
                partition.toOrderedSet(), recordsPage, sncEncodedQuery, ctx.getReferenceFieldType(),
                ReferenceFieldType.toSncReferenceFieldType(ctx.getReferenceFieldType()),
                jobData.getMirrorColumns(), ctx.getDataProviderService(), null, ctx.getSourceAndTarget().getSince(),
                range, null);
    }

    protected abstract RecordsProvider getRecordsProvider(C ctx);

    @Override
    protected String getRequestedObjectName() {
        return "key";
    }

    @Override
    protected SplitContextsFactory<C, Keys> getSplitContextsFactory() {
        return new KeysSplitContextFactory<>();
    }

    protected int getPartitionBatchSize(C ctx) {
        // Hook for subclasses; by default each partition holds one get-records batch.
        return ctx.getGetRecordsBatchSize();
    }
}
