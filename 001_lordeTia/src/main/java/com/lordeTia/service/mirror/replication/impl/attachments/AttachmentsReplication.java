/*
 * Plugs attachment handling into the generic get-keys/get-records replication by overriding its
 * hooks and delegating most of the work to AttachmentReplicationSupport. Range splitting also
 * distributes the cached table-to-mirror keys across the ranges. Key requests may be redirected
 * through table-to-mirror keys and may wait until pending downloads in the range finish. Records
 * requests ask for the sys_attachment column set, and each page is fetched, optionally filtered,
 * then downloaded and persisted asynchronously.
 */
package com.lordeTia.service.mirror.replication.impl.attachments;

import com.google.common.collect.Range;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.dataProvider.attachments.NonEmptyQueryCountingAlgorithm;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.KeysProvider;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.RecordsProvider;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.service.mirror.replication.RecordsRequestImpl;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.StepByStepReplication.DataProcessing;
import com.lordeTia.service.mirror.replication.impl.StepByStepReplication.RequestFuture;
import com.lordeTia.service.mirror.replication.impl.UpsertedGetKeysGetRecordsReplicationImpl;
import com.lordeTia.service.mirror.replication.impl.cancel.AsyncJobCancelSupport;
import com.lordeTia.ws.requests.SncTables;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Replication of the attachment records of a mirrored table. When the table's query is not empty,
 * attachments whose related records don't match the query are filtered out.
 */
@Component
public class AttachmentsReplication extends UpsertedGetKeysGetRecordsReplicationImpl<AttachmentsReplicationContext> {

    /**
     * Spreads the cached table-to-mirror keys across the sys_id ranges.
     */
    @Autowired
    private SysIdsIntoRangesSplitter sysIdsIntoRangesSplitter;

    /**
     * Shared helper that holds the attachment-specific request, filtering and download steps.
     */
    @Autowired
    private AttachmentReplicationSupport attachmentReplicationSupport;

    @Autowired
    public AttachmentsReplication(SyncRunInterruptionChecker interruptionChecker, TaskLogger taskLogger, AsyncJobCancelSupport asyncJobCancelSupport, KeysProvider keysProvider, RecordsProvider recordsProvider) {
        super(interruptionChecker, taskLogger, asyncJobCancelSupport, keysProvider, recordsProvider);
    }

    @Override
    protected List<Range<String>> splitSysIdNamespace(AttachmentsReplicationContext ctx, ReplicationCallback<AttachmentsReplicationContext> callback) {
        // The ranges come from the base class unchanged; only the distribution of cached keys is
        // added.
        List<Range<String>> ranges = super.splitSysIdNamespace(ctx, callback);

        // distribute the cached table-to-mirror keys into the ranges
        sysIdsIntoRangesSplitter.split(ctx.getJobData().getAllTableToMirrorKeysCache(), ctx.getAllTableToMirrorKeysCache(), ranges);

        return ranges;
    }

    @Override
    protected RequestFuture<Keys> request(Range<String> range, AttachmentsReplicationContext ctx, ReplicationCallback<AttachmentsReplicationContext> callback, DataProcessing<Keys> dataProcessing) {
        // The base request is passed as a supplier, so it runs only when the support decides the
        // default path applies.
        return attachmentReplicationSupport.request(range, ctx, ctx.getAttachmentReplicationContextSupport(), dataProcessing, () -> super.request(range, ctx, callback, dataProcessing));
    }

    @Override
    protected RequestFuture<Keys> requestInternal(Range<String> range, Keys previousKeys, AttachmentsReplicationContext ctx, ReplicationCallback<AttachmentsReplicationContext> callback, DataProcessing<Keys> dataProcessing) {
        RequestFuture<Keys> keysRequestFuture = super.requestInternal(range, previousKeys, ctx, callback, dataProcessing);
        // Wraps the base keys future so that the next keys result can wait for records requests
        // still running in this range.
        return attachmentReplicationSupport.postProcessRequestInternal(ctx.getAttachmentReplicationContextSupport(), range, keysRequestFuture, ctx.isSendGetKeysAfterAllGetRecordsDownloaded());
    }

    @Override
    protected RecordsRequest createRecordsRequest(Range<String> range, AttachmentsReplicationContext ctx, MirrorJobData jobData, Keys partition, RecordsPage recordsPage) {
        // Only the data format, taken from the sync's object, and the requested columns, the
        // sys_attachment column set, differ from the base request; every other field is copied
        // from it.
        RecordsRequest req = super.createRecordsRequest(range, ctx, jobData, partition, recordsPage);

        return new RecordsRequestImpl(
                req.getMirrorDbId(),
                jobData.getSync().getSnowObject().getDataFormat(),
                req.getSyncTable(),
                req.getSysIds(),
                req.getRecordsPage(),
                req.getEncodedQuery(),
                req.getReferenceFieldType(),
                req.getSncReferenceFieldType(),
                MirrorColumns.getSysAttachmentRequestColumns(),
                req.getDataProviderService(),
                req.getLastSysIds(),
                req.getSince(),
                req.getRange(),
                req.getFloatingRange()
        );
    }

    @Override
    protected CompletableFuture<Void> callRecordsRequestAsync(AttachmentsReplicationContext ctx, ReplicationCallback<AttachmentsReplicationContext> callback, RecordsRequest req) {
        boolean queryIsEmpty = ctx.getAttachmentReplicationContextSupport().getSncTableToMirror().getQuery().isEmpty();
        // Filtering after the fetch applies only to a non-empty query whose algorithm is
        // SYS_ATTACHMENTS_FIRST or unset, and a null algorithm is handled like
        // SYS_ATTACHMENTS_FIRST. With TABLE_TO_MIRROR_FIRST, keys are instead restricted up front
        // in AttachmentReplicationSupport.request.
        boolean filteringNeeded = !queryIsEmpty && (ctx.getJobData().getNonEmptyQueryCountingAlgorithm() == NonEmptyQueryCountingAlgorithm.SYS_ATTACHMENTS_FIRST || ctx.getJobData().getNonEmptyQueryCountingAlgorithm() == null);

        CompletableFuture<Void> future = attachmentReplicationSupport.callRecordsRequestAsync(ctx.getAttachmentReplicationContextSupport(), ctx, callback, req, () -> {
            // Evaluated inside the supplier, so it is computed on the worker thread each time
            // records are fetched.
            boolean useAttachmentApi = attachmentReplicationSupport.usesAttachmentApi(ctx.getJobData().getSync());

            RecordList records = callRecordsRequest(ctx, callback, req);

            // with the attachment API, sys_attachment records are marked as not compressed
            if (useAttachmentApi && Objects.equals(req.getSyncTable().getName(), SncTables.SYS_ATTACHMENT.getName())) {
                records.forEach(record -> record.setValue("compressed", "0"));
            }

            return records;
        }, filteringNeeded, ctx.getSendGetKeysAfterAllGetRecordsDownloadedParallelism());

        return future;
    }
}
