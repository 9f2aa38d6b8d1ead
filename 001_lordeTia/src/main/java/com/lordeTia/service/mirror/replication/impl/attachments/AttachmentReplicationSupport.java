/*
 * Supplies the attachment-specific steps that AttachmentsReplication delegates to: how attachment
 * keys are obtained, how attachment records are fetched and optionally filtered, and how their
 * contents are downloaded and persisted. request either runs the default key request or first
 * takes table-to-mirror keys and then loads the attachments that reference them.
 * callRecordsRequestAsync registers one completion future per records request in the shared
 * AttachmentReplicationContextSupport. postProcessRequestInternal reads those futures back so the
 * next keys result for the same range can wait for pending downloads. Remote calls run in worker
 * threads and key consumption and persisting run in the data processing thread, all through the
 * context's FutureManager.
 */
package com.lordeTia.service.mirror.replication.impl.attachments;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.attachment.paginator.ObjectNameLoader;
import com.lordeTia.service.mirror.dataProvider.attachments.NonEmptyQueryCountingAlgorithm;
import com.lordeTia.service.mirror.dataProvider.query.QueryProvider;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.KeysProvider;
import com.lordeTia.service.mirror.replication.KeysRequest;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.async.futures.FutureManager;
import com.lordeTia.service.mirror.replication.async.futures.Result;
import com.lordeTia.service.mirror.replication.impl.StepByStepReplication.DataProcessing;
import com.lordeTia.service.mirror.replication.impl.StepByStepReplication.RequestFuture;
import com.lordeTia.service.mirror.replication.impl.records_by_records.attachment.AttachmentDownload;
import com.lordeTia.service.mirror.replication.impl.records_by_records.attachment.AttachmentDownloadStrategy;
import com.lordeTia.service.mirror.replication.impl.records_by_records.attachment.AttachmentDownloadStrategy.DownloadStrategy;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.util.ObjectHolder;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.thread.concurrency.FutureUtils;
import com.lordeTia.util.thread.concurrency.ParallelTaskLimiter;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.SncService.GetKeys;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.lordeTia.dto.snc.Keys.fromSysIdCollection;
import static com.lordeTia.service.logging.TaskLoggerUtils.batchIdPrefix;
import static java.util.Collections.synchronizedList;

/**
 * Holds only injected collaborators; per-run state comes in through the ReplicationContext and
 * AttachmentReplicationContextSupport arguments of each method.
 */
@Component
public class AttachmentReplicationSupport {

    private final TaskLogger taskLogger;
    private final SncService sncService;
    private final SncDateHelper sncDateHelper;
    private final KeysProvider keysProvider;
    private final SyncRunInterruptionChecker interruptionChecker;
    private final SysAttachmentDatabaseStorage sysAttachmentDatabaseStorage;
    private final AttachmentDownloadStrategy attachmentDownloadStrategy;
    private final FutureUtils futureUtils;
    /**
     * Executor on which failures are forwarded to a request's completion future (see
     * handleFinishedFutureCompletion).
     */
    private final Executor serviceTaskExecutor;

    public AttachmentReplicationSupport(SncService sncService, KeysProvider keysProvider,
                                        SysAttachmentDatabaseStorage sysAttachmentDatabaseStorage,
                                        AttachmentDownloadStrategy attachmentDownloadStrategy,
                                        FutureUtils futureUtils, SncDateHelper sncDateHelper,
                                        TaskLogger taskLogger, SyncRunInterruptionChecker interruptionChecker,
                                        @Qualifier("serviceTaskExecutor") Executor serviceTaskExecutor) {
        this.sncService = sncService;
        this.keysProvider = keysProvider;
        this.sysAttachmentDatabaseStorage = sysAttachmentDatabaseStorage;
        this.attachmentDownloadStrategy = attachmentDownloadStrategy;
        this.futureUtils = futureUtils;
        this.taskLogger = taskLogger;
        this.sncDateHelper = sncDateHelper;
        this.interruptionChecker = interruptionChecker;
        this.serviceTaskExecutor = serviceTaskExecutor;
    }

    /**
     * Keeps the request id of the keys request but may replace its future. With no pending records
     * requests for the range, or when sendGetKeysAfterAllGetRecordsDownloaded is true, the
     * original keys future is returned unchanged. Otherwise the returned future completes only
     * after every pending records future registered by callRecordsRequestAsync completes, and then
     * yields the keys value through futureUtils.getValue.
     */
    public RequestFuture<Keys> postProcessRequestInternal(AttachmentReplicationContextSupport attachmentReplicationContextSupport, Range<String> range, RequestFuture<Keys> keysRequestFuture, boolean sendGetKeysAfterAllGetRecordsDownloaded) {
        // Finished records futures are dropped first, so only still pending ones decide whether to
        // wait.
        attachmentReplicationContextSupport.clearFinishedRecordsRequests(range);
        CompletableFuture<?>[] recordsFutures = attachmentReplicationContextSupport.getAllRecordsRequests(range).toArray(new CompletableFuture[0]);

        return new RequestFuture<>(keysRequestFuture.requestId(), recordsFutures.length == 0 || sendGetKeysAfterAllGetRecordsDownloaded ? keysRequestFuture.completableFuture() :
                CompletableFuture.allOf(recordsFutures). //wait until all records are downloaded before proceeding
                        thenApply(it -> futureUtils.getValue(keysRequestFuture.completableFuture())));
    }

    /**
     * Mutates and returns the given list. Example: 5 attachment rows reference 4 table records, of
     * which 3 match the query; the rows referencing the fourth are removed, and the log reports
     * the kept rows and a removed count.
     */
    public RecordList filterAttachments(Long mirrorDbId, AttachmentReplicationContextSupport ctx, RecordList records) {
        Keys mirrorTableIds = Keys.fromCommaSeparatedKeys(records.columnValuesAsCsv("table_sys_id"));

        taskLogger.log("Filtering attachments to match an encoded query.", getClass());

        // only attachments of records matching the originally configured query needs to be mirrored
        SncEncodedQuery query = ctx.getSncTableToMirror().getQuery().getCopy();
        // Restricting the copied query to the referenced sys_ids makes the key query return only
        // those referenced records that also match the configured query.
        query.andAppendToAllSubQueries("sys_idIN" + mirrorTableIds.getCommaSeparatedKeys());

        // The number of candidate ids is passed as the requested count.
        Set<String> sysIdsOfRelatedRecords = sncService.getKeys(new GetKeys(
                mirrorDbId, ctx.getSncTableToMirror().getName(), mirrorTableIds.getCount(), query, ImmutableList.of(), null, null, ImmutableList.of())).toOrderedSet();

        int originalSize = records.size();
        // A row is kept only if its table_sys_id is among the keys returned by the query.
        records.removeIf(row -> !sysIdsOfRelatedRecords.contains(row.getValueOfColumn("table_sys_id")));

        taskLogger.log("Filtering finished. Attachments kept: %,d, records removed: %,d.", records.size(), (originalSize - records.size()), getClass());

        return records;
    }

    /**
     * Loads the table-to-mirror keys from in-memory cache.
     */
    public Keys loadTableToMirrorKeysFromCache(ReplicationContext ctx) {
        // Each poll removes a key from the job-wide cache queue, so successive calls hand out
        // successive batches. At most getGetKeysBatchSize keys are taken; for example, a batch
        // size of 1,000 with 250 keys left yields 250 and empties the cache.
        taskLogger.log("Loading %,d table to mirror keys from cache.", ctx.getGetKeysBatchSize(), getClass());

        List<String> keysToProcess = new ArrayList<>(ctx.getGetKeysBatchSize());

        for (int i = 0; i < ctx.getGetKeysBatchSize(); i++) {
            String key = ctx.getJobData().getAllTableToMirrorKeysCache().poll();
            // A null poll means the cache is drained, so the batch ends early.
            if (key == null) {
                break;
            }
            keysToProcess.add(key);
        }

        taskLogger.log("Loaded %,d keys.", keysToProcess.size(), getClass());

        // Runs after polling, so an interruption detected here comes after the keys were already
        // taken from the cache.
        interruptionChecker.check();

        return fromSysIdCollection(keysToProcess);
    }

    /**
     * Loads attachment keys based on table-to-mirror keys.
     */
    public CompletableFuture<Keys> loadAttachmentKeysByTableToMirrorKeys(String requestId, Keys keys, ReplicationContext ctx, Range<String> range) {
        // An empty key set returns an already completed empty result without any remote call.
        if (keys.getCount() == 0) {
            return CompletableFuture.completedFuture(Keys.empty());
        }

        // Holders let the loop body, the stop condition and the result supplier share mutable
        // state across the iterations run by FutureManager.
        ObjectHolder<LinkedList<String>> allAttachmentKeys = new ObjectHolder<>(new LinkedList<>());
        ObjectHolder<List<String>> lastBatch = new ObjectHolder<>();

        // The loop ends once an iteration loads no keys, and the result holds every key
        // accumulated over all iterations.
        Supplier<Boolean> shouldStop = () -> lastBatch.getValue().isEmpty();
        Supplier<Keys> returnValueSupplier = () -> fromSysIdCollection(allAttachmentKeys.getValue());

        return ctx.getFutureManager().doUntilInWorkerThread(requestId, () -> {
            // Each iteration passes the last accumulated attachment key as LastSysIds, so each
            // batch is requested from where the previous one ended; the first iteration passes an
            // empty string.
            LastSysIds lastAttKeys = LastSysIds.from(allAttachmentKeys.getValue().isEmpty() ? "" : allAttachmentKeys.getValue().getLast());

            QueryProvider queryProvider = new QueryProvider(sncDateHelper);
            // A fresh QueryProvider per iteration keeps the table_sys_idIN condition from being
            // appended more than once.
            queryProvider.andAppendToAllSubQueries("table_sys_idIN" + keys.getCommaSeparatedKeys());

            taskLogger.log("Loading attachment keys using table to mirror keys.", getClass());
            Keys keysLoaded = keysProvider.getKeys(new KeysRequest(
                    ctx.getJobData().getSync().getMirrorDbId(),
                    ctx.getKeysTable(),
                    queryProvider.get(),
                    ctx.getSince(),
                    lastAttKeys,
                    ctx.getGetKeysBatchSize(),
                    ctx.getDataProviderService(), range,
                    null,
                    new KeysRequest.IncludeAnotherColumnsDisabled()
            ));

            taskLogger.log("Loaded %,d attachment keys.", keysLoaded.getCount(), getClass());

            // Example: if iterations load 100, 100 and 30 keys, a fourth iteration loads 0 and
            // stops the loop, and the result holds 230 keys.
            lastBatch.setValue(keysLoaded.toList());
            allAttachmentKeys.getValue().addAll(lastBatch.getValue());
        }, shouldStop, returnValueSupplier, Keys.class, requestId + ":sys_attachment");

    }

    public RequestFuture<Keys> request(Range<String> range, ReplicationContext ctx, AttachmentReplicationContextSupport ctxSupport, DataProcessing<Keys> dataProcessing, Supplier<RequestFuture<Keys>> request) {
        // The supplied default request is used unless tableToMirrorFirst is set, or unless the
        // query is non-empty and the counting algorithm is TABLE_TO_MIRROR_FIRST.
        if (!ctxSupport.tableToMirrorFirst() && (ctx.getEncodedQuery().isEmpty() || ctx.getJobData().getNonEmptyQueryCountingAlgorithm() != NonEmptyQueryCountingAlgorithm.TABLE_TO_MIRROR_FIRST)) {
            return request.get();
        }

        // The id is generated up front so that key loading, dataProcessing.consume and the
        // returned RequestFuture all share it.
        int requestId = ctx.generateRequestId();

        // table-to-mirror keys are obtained first, then the attachment keys referencing them are loaded
        CompletableFuture<Keys> keysFuture = ctx.getFutureManager().
                composeInDataProcessingThread(() -> {
                    Keys keys;
                    // With tableToMirrorFirst, the sys_ids already mirrored and collected in the
                    // context support are used; otherwise the next batch is taken from the
                    // job-wide cache.
                    if (ctxSupport.tableToMirrorFirst()) {
                        keys = fromSysIdCollection(ctxSupport.pollMirroredTableSysIds());
                    } else {
                        keys = loadTableToMirrorKeysFromCache(ctx);
                    }
                    return loadAttachmentKeysByTableToMirrorKeys(String.valueOf(requestId), keys, ctx, range);
                });

        // Consumption runs on the data processing thread only after all attachment keys are
        // loaded; the keys are passed through unchanged.
        CompletableFuture<Keys> dpFuture = ctx.getFutureManager().thenApplyInDataProcessingThread(keysFuture, keys -> {
            dataProcessing.consume(requestId, keys);
            return keys;
        });

        return new RequestFuture<>(requestId, dpFuture);
    }

    /**
     * Returns finishedFuture, which fails as soon as any stage fails: records fetch, object names,
     * filtering, download or persist. Otherwise it completes when the parallel limiter reports
     * every download partition finished.
     */
    public <C extends ReplicationContext> CompletableFuture<Void> callRecordsRequestAsync(AttachmentReplicationContextSupport attachmentReplicationContextSupport, C ctx, ReplicationCallback<C> callback, RecordsRequest req, Supplier<RecordList> callRecordRequest, boolean filteringNeeded, int parallelism) {
        callback.beforeDataRequested(req.getRecordsPage().getRange(), req.getRecordsPage(), ctx);
        // The log prefix is the short key batch id combined with the page id when a key batch id
        // is present; otherwise it is the page id alone.
        String batchId = req.getRecordsPage().getKeyBatchId().map(keyBatchId -> batchIdPrefix(keyBatchId.toStringShort(), req.getRecordsPage().getId())).orElse("" + req.getRecordsPage().getId());
        int requestId = ctx.getCurrentRequestId();
        FutureManager futureManager = ctx.getFutureManager();
        ObjectNameLoader objectNameLoader = attachmentReplicationContextSupport.getObjectNameLoader();
        CompletableFuture<Void> finishedFuture = new CompletableFuture<>();

        // Registered under the request's range so postProcessRequestInternal can hold the next
        // keys result until this request finishes.
        attachmentReplicationContextSupport.addRecordsRequest(req.getRange(), finishedFuture);

        // downloads the attachments of the given records in partitions and persists each partition
        Consumer<RecordList> downloadAttachments = (filteredRecords) -> {
            // Synchronized because download futures are added from partition tasks started in
            // parallel and are read from completion callbacks.
            List<CompletableFuture<?>> futures = synchronizedList(new ArrayList<>());
            futures.add(CompletableFuture.completedFuture(null));

            // Partition numbers are added to the batch id only when the attachment batch size
            // differs from the regular record batch size. For example, 500 versus 100 gives
            // partitions of at most 100 records, each with its own suffixed id.
            boolean partitioning = ctx.getJobData().getPerformance().recordBatchSize() != ctx.getJobData().getPerformance().recordBatchSizeForAttachments();

            List<RecordList> partitions = filteredRecords.partition(ctx.getJobData().getPerformance().recordBatchSizeForAttachments());
            ParallelTaskLimiter parallelTaskLimiter = ParallelTaskLimiter.batches(partitions, partition -> {
                Keys attachmentKeys = Keys.fromCommaSeparatedKeys(partition.elements().columnValuesAsCsv(ctx.getSncTable().getMainTable().getSysColumns().getSysIdColumnName()));
                // The expected byte sizes come from the same partition rows as the keys and are
                // handed to the download together with them.
                List<Integer> expectedSizeInBytes = partition.elements().getValuesOfColumnsAsIntList("size_bytes");

                String batchIdPartition = batchId + (partitioning ? batchIdPrefix(partition.batchNumber()) : "");

                AttachmentDownload attachmentDownload = attachmentDownloadStrategy.get(ctx.getJobData().getSync());
                CompletableFuture<?> downloadAttachmentsFuture = attachmentDownload.
                        download(batchIdPartition, attachmentKeys, attachmentReplicationContextSupport.attachmentDownloadConfig(), ctx, expectedSizeInBytes).
                        whenComplete((val, ex) -> {
                            // The first failed download cancels every still pending future
                            // registered so far; partitions that have not started yet are not in
                            // the list.
                            if (ex != null) {
                                futures.stream().
                                        filter(it -> !it.isDone()).
                                        forEach(it -> it.cancel(true));
                            }
                        });

                // A download failure fails the whole request immediately, without waiting for the
                // limiter.
                handleFinishedFutureCompletion(downloadAttachmentsFuture, finishedFuture);

                futures.add(downloadAttachmentsFuture);

                // persisting is done in the data processing thread
                CompletableFuture<Object> persistFuture = futureManager.thenApplyInDataProcessingThread(downloadAttachmentsFuture, r -> {
                    return taskLogger.callWithPrefix(batchId, () -> {
                        sysAttachmentDatabaseStorage.persist(partition.elements(), ctx);
                        callback.afterDataLoadedAsync(req.getRecordsPage().getRange(), req.getRecordsPage(), attachmentKeys.toOrderedSet(), filteredRecords, ctx);
                        return null;
                    });
                });

                handleFinishedFutureCompletion(persistFuture, finishedFuture);

                // The limiter tracks only the download future, so the parallelism bounds
                // concurrent downloads while persisting is chained separately.
                return downloadAttachmentsFuture;
            }).startWithParallelism(parallelism);

            parallelTaskLimiter.allFinishedFuture().
                    whenComplete((result, ex) -> {
                        // A CompletableFuture completes only once, so after completeExceptionally,
                        // or after an earlier stage has already failed it, the following
                        // complete(null) has no effect.
                        if (ex != null) {
                            finishedFuture.completeExceptionally(ex);
                        }

                        finishedFuture.complete(null);
                    });
        };

        Consumer<RecordList> optionallyFilterRecordsAndInitiateDownload = (records) -> {
            // Filtering is skipped when keys already came through table-to-mirror keys, when the
            // caller did not request it, or when the page is empty.
            if (!attachmentReplicationContextSupport.tableToMirrorFirst() && filteringNeeded && !records.isEmpty()) {
                // Filtering makes a remote key query, so it runs as a worker-thread step under
                // this request's id, and its failure is forwarded to finishedFuture.
                Result<RecordList, Void> future = futureManager.buildFuture(requestId,
                        RecordList.class,
                        Void.class,
                        builder -> builder.
                                doInWorkerThread(() -> {
                                    downloadAttachments.accept(filterAttachments(req.getMirrorDbId(), attachmentReplicationContextSupport, records));
                                    return null;
                                }).close());
                handleFinishedFutureCompletion(future.getLast(), finishedFuture);
            } else {
                downloadAttachments.accept(records);
            }
        };

        Result<RecordList, Void> downloadAndPersistFuture = futureManager.buildFuture(
                RecordList.class,
                Void.class,
                builder -> builder.
                        doInWorkerThread(() -> {
                            RecordList unfilteredRecords = taskLogger.callWithPrefix(batchId, callRecordRequest);

                            // When object names can be added without a remote call, they are added
                            // inline. Otherwise that work, and everything after it, runs as a
                            // separate worker step whose failure is forwarded to finishedFuture.
                            if (!objectNameLoader.requiresToMakeServiceNowRequest()) {
                                objectNameLoader.addObjectNameColumns(req.getMirrorDbId(), unfilteredRecords);
                                optionallyFilterRecordsAndInitiateDownload.accept(unfilteredRecords);
                            } else {
                                Result<RecordList, Void> future = futureManager.buildFuture("N/A", RecordList.class, Void.class, innerBuilder -> {
                                    return innerBuilder.
                                            doInWorkerThread(() -> {
                                                objectNameLoader.addObjectNameColumns(req.getMirrorDbId(), unfilteredRecords);
                                                optionallyFilterRecordsAndInitiateDownload.accept(unfilteredRecords);
                                                return null;
                                            }).close();
                                });

                                handleFinishedFutureCompletion(future.getLast(), finishedFuture);
                            }

                            return null;
                        }).close());

        // Only a failure of this outer step is forwarded; its success does not complete
        // finishedFuture, because downloads may still be running.
        handleFinishedFutureCompletion(downloadAndPersistFuture.getLast(), finishedFuture);

        return finishedFuture;
    }

    /**
     * Forwards only exceptional completion, and does so on serviceTaskExecutor. Normal completion
     * is left to the limiter callback, and because a future completes only once, the first failure
     * reported wins.
     */
    private <T> void handleFinishedFutureCompletion(CompletableFuture<T> future, CompletableFuture<Void> finishedFuture) {
        future.
                whenCompleteAsync((val, ex) -> {
                    if (ex != null) {
                        finishedFuture.completeExceptionally(ex);
                    }
                }, serviceTaskExecutor);
    }

    /**
     * True for both attachment-API strategies, the plain one and the batched one.
     */
    public boolean usesAttachmentApi(SynchronizationEntity sync) {
        DownloadStrategy downloadStrategy = attachmentDownloadStrategy.getStrategy(sync);
        return downloadStrategy == DownloadStrategy.ATTACHMENT_API ||
                downloadStrategy == DownloadStrategy.ATTACHMENT_API_BATCHED;
    }
}
