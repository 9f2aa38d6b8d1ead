/*
 * Runs the get-keys/get-records replication for audit deletions. For each sys_id range, request
 * fetches a batch of keys in a worker thread and passes them, tagged with a request id, to the
 * data-processing thread. createRecordsRequest then builds a records request for just those keys.
 * It asks only for the id column and documentkey, across the single full range with an empty
 * encoded query. getRecordsProvider returns the injected provider for every context, and keys and
 * records are both read through the qualified tables data provider.
 */
package com.lordeTia.service.mirror.replication.impl.audit_delete;

import com.google.common.collect.Range;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.KeysProvider;
import com.lordeTia.service.mirror.replication.KeysRequest;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.RecordsProvider;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.service.mirror.replication.RecordsRequestImpl;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.async.futures.Result;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplication;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.StepByStepReplication;
import com.lordeTia.service.mirror.replication.impl.cancel.AsyncJobCancelSupport;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSplitter;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AuditDeletingReplicationImpl<C extends GetKeysGetRecordsReplicationContext> extends GetKeysGetRecordsReplication<C> implements AuditDeletingReplication<C> {

    private final KeysProvider keysProvider;
    private final KeyBasedDataProviderService tableDataProvider;
    private final RecordsProvider recordsProvider;

    @Autowired
    public AuditDeletingReplicationImpl(SyncRunInterruptionChecker interruptionChecker,
                                        TaskLogger taskLogger,
                                        AsyncJobCancelSupport asyncJobCancelSupport,
                                        KeysProvider keysProvider,
                                        @Qualifier("keyBasedDataProviderServiceForTables") KeyBasedDataProviderService tableDataProvider,
                                        RecordsProvider recordsProvider) {
        super(interruptionChecker, taskLogger, asyncJobCancelSupport);
        this.keysProvider = keysProvider;
        this.tableDataProvider = tableDataProvider;
        this.recordsProvider = recordsProvider;
    }

    @Override
    protected StepByStepReplication.RequestFuture<Keys> request(Range<String> range, C ctx, ReplicationCallback<C> callback, StepByStepReplication.DataProcessing<Keys> dataProcessing) {
        // One id is generated per request. It tags both the consume call and the returned
        // RequestFuture, so the processed keys can be matched to this request.
        int requestId = ctx.generateRequestId();

        Result<Keys, Void> result = ctx.getFutureManager()
                .buildFuture(requestId, Keys.class, Void.class, b -> b
                        .doInWorkerThread(() -> keysProvider.getKeys(new KeysRequest(ctx.getJobData().getSync().getMirrorDbPriorityId(),
                                        ctx.getKeysTable(),
                                        ctx.getEncodedQuery(), ctx.getSince(),
                                        ctx.getLastSysIds().get(range),
                                        ctx.getGetKeysBatchSize(),
                                        tableDataProvider,
                                        range,
                                        ctx.getFloatingRangeCtx().get(range),
                                        new KeysRequest.IncludeAnotherColumnsDisabled())))
                        .consumeInDataProcessingThread(it -> dataProcessing.consume(requestId, it))
                        .close());

        // Only the first future of the result is kept. Its type is Keys, and the second slot is
        // typed Void.
        return new StepByStepReplication.RequestFuture<>(requestId, result.getFirst());
    }

    @Override
    protected RecordsRequest createRecordsRequest(Range<String> range, C ctx, MirrorJobData jobData, Keys partition, RecordsPage recordsPage) {
        // Only two columns are fetched, the id column and documentkey. documentkey is the column
        // the deleting callbacks are configured with.
        MirrorColumns mirrorColumns = MirrorColumns.of(MirrorColumn.getIdColumnDefinition(), new MirrorColumn("documentkey"));
        // Selection rests on the partition's ordered key set, because the encoded query is empty
        // and the range is SINGLE_RANGE. The since value here comes from the source-and-target
        // object rather than the context.
        return new RecordsRequestImpl(jobData.getSync().getMirrorDbPriorityId(),
                    jobData.getSync().getSnowObject().getDataFormat(),
                    ctx.getSourceAndTarget().getSynchronizationTable(),
                    partition.toOrderedSet(),
                    recordsPage,
                    new SncEncodedQuery(),
                    ReferenceFieldType.SYS_IDS,
                    SncReferenceFieldType.SYS_IDS,
                    mirrorColumns,
                    tableDataProvider,
                    null,
                    ctx.getSourceAndTarget().getSince(),
                    SysIdRangeSplitter.SINGLE_RANGE,
                    null);
    }

    @Override
    public RecordsProvider getRecordsProvider(C ctx) {
        return recordsProvider;
    }
}
