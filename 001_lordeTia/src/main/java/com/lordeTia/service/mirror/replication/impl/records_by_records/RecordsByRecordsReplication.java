/*
 * Fetches records one key range at a time for step-by-step replication. request builds a first
 * page for a range, and through the context's FutureManager the fetch and store run in a worker
 * thread, while the callback and downstream consumption run in a data-processing thread. After
 * each fetch, the last sys ids of the batch are saved in the context for that range.
 * requestInternal then moves the range's floating window to those ids before the parent issues the
 * next request. Subclasses can change the query through tweakDataQuery.
 */
package com.lordeTia.service.mirror.replication.impl.records_by_records;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.LastSysIdAwareHelper;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.KeyBatchId;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.RecordsProvider;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.service.mirror.replication.RecordsRequestImpl;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.async.futures.Result;
import com.lordeTia.service.mirror.replication.impl.SplitContextsFactory;
import com.lordeTia.service.mirror.replication.impl.StepByStepReplication;
import com.lordeTia.service.mirror.replication.impl.cancel.AsyncJobCancelSupport;
import com.lordeTia.service.mirror.replication.impl.records_by_records.split.RecordsByRecordsSplitContextFactory;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecordsByRecordsReplication<C extends RecordsByRecordsReplicationContext> extends StepByStepReplication<RecordList, C> {

    private final RecordsProvider recordsProvider;

    @Autowired
    public RecordsByRecordsReplication(
            SyncRunInterruptionChecker interruptionChecker,
            TaskLogger taskLogger,
            AsyncJobCancelSupport asyncJobCancelSupport,
            RecordsProvider recordsProvider) {
        super(
                interruptionChecker,
                taskLogger,
                asyncJobCancelSupport,
                RecordList.class
        );
        this.recordsProvider = recordsProvider;
    }

    /**
     * Starts a range with a page keyed by the range and a fresh request id. The same id is used
     * for the batch id, the future and dataProcessing.consume, so results can be matched back to
     * this request.
     */
    @Override
    protected RequestFuture<RecordList> request(
            Range<String> range,
            C ctx,
            ReplicationCallback<C> callback,
            DataProcessing<RecordList> dataProcessing) {
        int requestId = ctx.generateRequestId();
        RecordsPage recordsPage = new RecordsPage(
                new KeyBatchId(range, requestId),
                range,
                0,
                ctx.getGetRecordsBatchSize(),
                requestId);

        // The request is built once, before the future, so the worker lambda and the processing
        // lambda share the same page and sys ids.
        RecordsRequest req = createRecordsRequest(range, ctx, ctx.getJobData(), recordsPage);
        Result<RecordList, RecordList> futures = ctx.getFutureManager().buildFuture(
                requestId,
                RecordList.class,
                RecordList.class,
                builder -> builder
                        .doInWorkerThread(() -> {
                            // The last sys ids are recorded in the worker thread, before the
                            // result is handed on to the data-processing step.
                            RecordList records = recordsProvider.getAndStoreRecords(req, ctx, callback);
                            setLastSysId(range, records, ctx);
                            return records;
                        })
                        .doInDataProcessingThread(records -> {
                            // The callback receives the page and sys ids of the request that was
                            // sent. It runs before the records go to dataProcessing under the same
                            // request id.
                            callback.afterDataLoadedAsync(
                                    range,
                                    req.getRecordsPage(),
                                    req.getSysIds(),
                                    records,
                                    ctx
                            );
                            dataProcessing.consume(requestId, records);
                            return records;
                        })
                        .close()
        );
        // Only the first element of the built Result is wrapped with the request id and returned.
        return new RequestFuture<>(requestId, futures.getFirst());
    }

    /**
     * Assembles the request from the context. It uses the query after tweakDataQuery, the sync's
     * priority id and data format, the table, the fetch column set, the range's last sys ids (null
     * if none are recorded yet) and the range's current floating window. The fourth argument is
     * null in every call made here.
     */
    protected RecordsRequest createRecordsRequest(
            Range<String> range,
            RecordsByRecordsReplicationContext ctx,
            MirrorJobData jobData,
            RecordsPage recordsPage) {
        SncEncodedQuery sncEncodedQuery = tweakDataQuery(
                ctx.getEncodedQuery(),
                ctx
        );

        return new RecordsRequestImpl(
                jobData.getSync().getMirrorDbPriorityId(),
                jobData.getSync().getSnowObject().getDataFormat(),
                ctx.getSourceAndTarget().getSynchronizationTable(),
                null,
                recordsPage,
                sncEncodedQuery,
                ctx.getReferenceFieldType(),
                ReferenceFieldType.toSncReferenceFieldType(ctx.getReferenceFieldType()),
                ctx.getMirrorColumns(),
                ctx.getDataProviderService(),
                ctx.getLastSysIds(range),
                ctx.getSince(),
                range,
                ctx.getFloatingRangeCtx().get(range)
        );
    }

    /**
     * Before a follow-up request, the range's floating window is moved to the last sys ids
     * recorded for that range, so the request built next reads from that point. getLastSysIds also
     * registers an empty entry if the range has none.
     */
    @Override
    protected RequestFuture<RecordList> requestInternal(
            Range<String> range,
            RecordList previousValue,
            C ctx,
            ReplicationCallback<C> callback,
            DataProcessing<RecordList> dataProcessing) {
        ctx.getFloatingRangeCtx().move(range, ctx.getLastSysIds(range));
        return super.requestInternal(range, previousValue, ctx, callback, dataProcessing);
    }

    /**
     * Hook that returns the query unchanged. A subclass can override it to adjust the query for
     * each context before every request.
     */
    protected SncEncodedQuery tweakDataQuery(
            SncEncodedQuery sncEncodedQuery,
            RecordsByRecordsReplicationContext ctx) {
        return sncEncodedQuery;
    }

    @Override
    protected SplitContextsFactory<C, RecordList> getSplitContextsFactory() {
        return new RecordsByRecordsSplitContextFactory<>();
    }

    @Override
    protected String getRequestedObjectName() {
        return "Records";
    }

    /**
     * Stores where the range stopped. When records are present, the ids come from the
     * synchronization table's sys id columns. If that yields null, the floating window is enabled
     * and the range is not finished, then a LastSysIds is built from the window's upper endpoint,
     * so the next move gets the window's end instead of null.
     */
    private void setLastSysId(
            Range<String> range,
            RecordList records,
            C ctx) {
        LastSysIds lastSysIds = null;
        if (records != null) {
            lastSysIds = LastSysIdAwareHelper.getLastSysIdsFromList(
                    records,
                    ctx.getSourceAndTarget().getSynchronizationTable().getSysColumnsList().getSysIdColumns()
            );
        }
        if (lastSysIds == null && ctx.getFloatingRangeCtx().isEnabled() && !ctx.getFloatingRangeCtx().isFinished(range)) {
            // Sized by the job's sys column count, but only slot 0 is filled.
            lastSysIds = LastSysIds.create(ctx.getJobData().getSysColumnsList().size());
            lastSysIds.set(0, ctx.getFloatingRangeCtx().get(range).upperEndpoint());
        }
        // A null value is stored as well, as an empty Optional, which marks the range as seen for
        // hasLastSysId.
        ctx.setLastSysId(range, lastSysIds);
    }
}
