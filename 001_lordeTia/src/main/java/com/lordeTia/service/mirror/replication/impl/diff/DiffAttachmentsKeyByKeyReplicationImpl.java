package com.lordeTia.service.mirror.replication.impl.diff;

import com.google.common.collect.Range;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.service.mirror.replication.RecordsRequestImpl;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.SplitContextsFactory;
import com.lordeTia.service.mirror.replication.impl.StepByStepReplication;
import com.lordeTia.service.mirror.replication.impl.attachments.AttachmentReplicationSupport;
import com.lordeTia.service.mirror.replication.impl.cancel.AsyncJobCancelSupport;
import com.lordeTia.streamingComparator.ComparisonResult;
import com.lordeTia.ws.requests.SncTables;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Specialized implementation for managing differential (diff) attachments replication between ServiceNow and
 * the mirror database. This class is designed to handle attachments on a individual basis.
 *
 * <p>The {@link DiffAttachmentsKeyByKeyReplicationImpl} processes differential replication and attachment management using comparisons
 * between records in ServiceNow and the mirror database, ensuring that only changed or new attachments
 * are processed and transferred.</p>
 *
 * <p>
 *     This code handles the required overrides of replication extensions from the class
 *     {@link DiffKeyByKeyReplicationImpl} within the domain of attachments.
 * </p>
 *
 * @param <C> A generic parameter that extends {@link DiffAttachmentKeyByKeyReplicationContext},
 *            representing the context in which the differential replication of attachments is performed.
 */
@Component("diffAttachmentsKeyByKeyReplication")
public class DiffAttachmentsKeyByKeyReplicationImpl<C extends DiffAttachmentKeyByKeyReplicationContext> extends
        DiffKeyByKeyReplicationImpl<C> implements
        DiffKeyByKeyReplication<C> {

    private final AttachmentReplicationSupport attachmentReplicationSupport;

    /**
     * Constructor for instantiating a {@link DiffAttachmentsKeyByKeyReplicationImpl}.
     *
     * @param interruptionChecker Object that determines if the replication process should be interrupted.
     * @param taskLogger Logger object used to trace and log information during the replication process.
     * @param asyncJobCancelSupport Support for canceling asynchronous jobs.
     * @param attachmentReplicationSupport Support for attachment replication operations.
     */
    @Autowired
    public DiffAttachmentsKeyByKeyReplicationImpl(SyncRunInterruptionChecker interruptionChecker,
                                                  TaskLogger taskLogger,
                                                  AsyncJobCancelSupport asyncJobCancelSupport,
                                                  AttachmentReplicationSupport attachmentReplicationSupport) {
        super(interruptionChecker, taskLogger, asyncJobCancelSupport);

        this.attachmentReplicationSupport = attachmentReplicationSupport;
    }

    /**
     * Clearing must come before the base request: otherwise futures from the previous request for
     * this range would still be combined into the split context's future. Post-processing also
     * gets the flag for sending the next keys request only after all record downloads finish.
     */
    @Override
    protected StepByStepReplication.RequestFuture<Keys> requestInternal(Range<String> range, Keys previousKeys, C ctx,
                                                  ReplicationCallback<C> callback,
                                                  StepByStepReplication.DataProcessing<Keys> dataProcessing) {

        // drop the record futures left from a previous request for this range
        ctx.clearRecordsFutures(range);

        // Request to retrieve Keys and download records
        var keysRequestFuture = super.requestInternal(range, previousKeys, ctx, callback, dataProcessing);

        // additional attachment-specific processing of the Keys request
        return attachmentReplicationSupport.postProcessRequestInternal(ctx.getAttachmentReplicationContextSupport(), range,
                keysRequestFuture, ctx.isSendGetKeysAfterAllGetRecordsDownloaded());
    }

    /**
     * Retrieves and handles the processing of keys that need to be downloaded based on the comparison result
     * encapsulated in the {@link ComparatorCtx}. If the comparison result is not null and records requests
     * are enabled, it identifies keys that are marked for creation rather than update.
     *
     * <p>For differential replication (where only modifications or additions are considered), the method
     * purposefully does not utilize the passed in keys, and instead, returns only those keys from the
     * comparison result associated with the records to be created.
     * </p>
     *
     * <p>
     *     This method additionally adds the number of checked records that need no download to the
     *     activity log.
     * </p>
     *
     * @param keys The keys initially deemed necessary for download, before further filtering.
     * @param range The range of records being considered, used to look up the comparator context.
     * @param ctx The replication context containing references to the comparison result and settings.
     * @return A {@link Keys} object representing the created records that require download.
     *         If records requests are disabled or the comparison result is null, it returns empty keys.
     */
    @Override
    protected Keys getKeysOfRecordsToDownload(final Keys keys, final Range<String> range, final C ctx) {
        // Retrieve the comparison result from the provided context.
        ComparisonResult comparisonResult = ctx.getComparatorCtx(range).getComparisonResult();

        // Proceed only if the comparison result exists and records requests are enabled.
        if (comparisonResult != null && ctx.isRecordsRequestsEnabled()) {

            // Calculate the number of processed records that do not need to be downloaded.
            long checkCountWithoutDownload = Math.max(0L,
                    (long) comparisonResult.toMirrorProcessedCount() - comparisonResult.differencesCount());

            // record this count in the activity log statistics.
            ctx.getPerActivityLogMutex().updateLog(activityLog -> activityLog.addKeysForDiffDownloaded(checkCountWithoutDownload));

            // Return only created sysIds.
            return Keys.fromSysIdCollection(comparisonResult.createdSysIds());
        }

        // Return empty keys where there are no records to be downloaded.
        return Keys.empty();
    }

    /**
     * Constructs and returns a new instance of {@link RecordsRequestImpl} based on the request of the base class,
     * tailored for attachment replication. The data format is taken from the synchronization's ServiceNow object,
     * the table is the main table of the context's table and the columns are the sys_attachment request columns.
     *
     * @param range The range of records to be processed.
     * @param ctx The replication context associated with this operation.
     * @param jobData The job data containing synchronization task details.
     * @param partition The partition of keys to be processed.
     * @param recordsPage The page of records to be fetched.
     * @return A new instance of {@link RecordsRequest} configured for attachment replication.
     */
    @Override
    protected RecordsRequest createRecordsRequest(Range<String> range, C ctx, MirrorJobData jobData, Keys partition, RecordsPage recordsPage) {
        // The base request is built first, so sys_ids, page, query, reference types, last sys_ids,
        // since and ranges carry over unchanged.
        RecordsRequest req = super.createRecordsRequest(range, ctx, jobData, partition, recordsPage);

        // Only three values differ from the base request: the data format comes from the sync's
        // ServiceNow object, the table is the main table, and the columns are the sys_attachment
        // request columns.
        return new RecordsRequestImpl(req.getMirrorDbId(),
                jobData.getSync().getSnowObject().getDataFormat(),
                ctx.getSncTable().getMainTable(),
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

    /**
     * Every records request future is registered under the request's range. That lets the split
     * context's future wait for all downloads of the range.
     */
    @Override
    protected CompletableFuture<Void> callRecordsRequestAsync(C ctx, final ReplicationCallback<C> callback, RecordsRequest req) {

        // Any non-empty encoded query makes the attachment support filter the results.
        boolean filteringNeeded = !ctx.getEncodedQuery().isEmpty();

        var recordsFuture = attachmentReplicationSupport.callRecordsRequestAsync(
                ctx.getAttachmentReplicationContextSupport(),
                ctx,
                callback,
                req,
                () -> {

                    // Evaluated inside the supplier, so it reflects the job's sync when the
                    // download actually runs.
                    boolean useAttachmentApi = attachmentReplicationSupport.usesAttachmentApi(ctx.getJobData().getSync());

                    // download the records from ServiceNow
                    var records = callRecordsRequest(ctx, callback, req);

                    // When using the Attachment API, explicitly set the value of the 'compressed' property
                    // of sys_attachment records to "0".
                    if (useAttachmentApi && Objects.equals(req.getSyncTable().getName(), SncTables.SYS_ATTACHMENT.getName())) {
                        // Only sys_attachment records fetched through the Attachment API get
                        // "compressed" set to the string "0". Other tables keep their values, and
                        // the table is matched by name.
                        records.forEach(record -> record.setValue("compressed", "0"));
                    }

                    return records;
                },
                filteringNeeded,
                ctx.getSendGetKeysAfterAllGetRecordsDownloadedParallelism()
        );

        // Stored under req.getRange(), which must equal the split context's range; otherwise
        // getRecordsFuture misses it and returns an already completed future.
        ctx.addRecordsFuture(req.getRange(), recordsFuture);

        return recordsFuture;
    }

    /**
     * Retrieves a specialized {@link SplitContextsFactory} for managing differential attachment replication contexts.
     * This factory is designed to handle the creation and management of replication contexts
     * in the scenario where only changed or new attachments are to be processed.
     *
     * @return A {@link DiffAttachmentsSplitContextFactory}
     *         for beginning the differential attachments replication.
     */
    @Override
    protected SplitContextsFactory<C, Keys> getSplitContextsFactory() {
        // A new factory is made per call; it shares only the logger.
        return new DiffAttachmentsSplitContextFactory<>(taskLogger);
    }
}
