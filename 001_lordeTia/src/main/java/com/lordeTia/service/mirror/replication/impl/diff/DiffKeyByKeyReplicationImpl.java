/*
 * Runs a diff replication per sys_id range: for each batch of source keys, a streaming comparator
 * loads the matching mirrored sys_ids and sorts them into created, updated and removed. Splitting
 * the namespace first initialises the context's per-range state and builds one comparator context
 * per range. request fetches a key batch in a worker thread, compares it in the data-processing
 * thread and stores the result on the comparator context. processLoadedValue then records progress
 * and dry-run updates, and getKeysOfRecordsToDownload queues created and updated sys_ids and
 * releases them in whole multiples of the minimum batch.
 */
package com.lordeTia.service.mirror.replication.impl.diff;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.dataProvider.EmptyKeysBatchVerificationSettings;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.KeysProvider;
import com.lordeTia.service.mirror.replication.RecordsProvider;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.async.futures.Result;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplication;
import com.lordeTia.service.mirror.replication.impl.SplitContextsFactory;
import com.lordeTia.service.mirror.replication.impl.StepByStepReplication;
import com.lordeTia.service.mirror.replication.impl.cancel.AsyncJobCancelSupport;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunRecordsProvider;
import com.lordeTia.service.mirror.replication.impl.get_keys_get_records.DefaultDiffSyncPartitionSize;
import com.lordeTia.service.mirror.replication.impl.get_keys_get_records.PartitionSizeProvider;
import com.lordeTia.streamingComparator.ComparisonResult;
import com.lordeTia.streamingComparator.StreamingComparator;
import com.lordeTia.util.StringUtilsExtension;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("diffKeyByKeyReplication")
public class DiffKeyByKeyReplicationImpl<C extends DiffKeyByKeyReplicationContext>
        extends GetKeysGetRecordsReplication<C>
        implements DiffKeyByKeyReplication<C> {

    /**
     * Handed to comparatorCtxFactory for every range in splitSysIdNamespace.
     */
    @Autowired
    private KeysProvider keysProvider;

    @Autowired
    private ComparatorCtxFactory comparatorCtxFactory;

    protected final TaskLogger taskLogger;

    @Autowired
    private RecordsProvider recordsProvider;

    /**
     * Replaces recordsProvider when the job's dry run is active; see getRecordsProvider.
     */
    @Autowired
    @Qualifier("dryRunRecordsProvider")
    private RecordsProvider dryRunRecordsProvider;

    @Autowired
    private PartitionSizeProvider partitionSizeProvider;

    /**
     * The remaining collaborators arrive through field injection after this constructor returns.
     */
    @Autowired
    public DiffKeyByKeyReplicationImpl(SyncRunInterruptionChecker interruptionChecker, TaskLogger taskLogger, AsyncJobCancelSupport asyncJobCancelSupport) {
        super(interruptionChecker, taskLogger, asyncJobCancelSupport);
        this.taskLogger = taskLogger;
    }

    /**
     * Constructor for use without Spring; comparatorCtxFactory and dryRunRecordsProvider are built
     * here with empty-keys-batch verification off, and the partition size comes from
     * DefaultDiffSyncPartitionSize.
     */
    public DiffKeyByKeyReplicationImpl(SyncRunInterruptionChecker interruptionChecker,
                                       TaskLogger taskLogger,
                                       AsyncJobCancelSupport asyncJobCancelSupport,
                                       KeysProvider keysProvider,
                                       RecordsProvider recordsProvider
    ) {
        super(interruptionChecker, taskLogger, asyncJobCancelSupport);

        this.recordsProvider = recordsProvider;
        this.keysProvider = keysProvider;
        this.taskLogger = taskLogger;
        this.comparatorCtxFactory = new ComparatorCtxFactory(taskLogger, null, new EmptyKeysBatchVerificationSettings(false));
        this.dryRunRecordsProvider = new DryRunRecordsProvider(taskLogger, interruptionChecker);

        DefaultDiffSyncPartitionSize defaultDiffSyncPartitionSize = new DefaultDiffSyncPartitionSize();
        // Adapts DefaultDiffSyncPartitionSize to PartitionSizeProvider so getPartitionBatchSize
        // works the same in both wirings.
        this.partitionSizeProvider = new PartitionSizeProvider() {
            @Override
            public int get(ReplicationContext ctx) {
                return defaultDiffSyncPartitionSize.get(ctx);
            }
        };
    }

    /**
     * Chains three steps into one future: the worker thread asks the comparator for the next
     * source key batch, the first data-processing step compares it with the mirror, and the second
     * hands the keys to dataProcessing. The returned RequestFuture wraps the last step's future.
     */
    @Override
    protected StepByStepReplication.RequestFuture<Keys> request(Range<String> range, C ctx, ReplicationCallback<C> callback, StepByStepReplication.DataProcessing<Keys> dataProcessing) {
        // Relies on splitSysIdNamespace having registered a context for this range; otherwise this
        // is null and the next line throws.
        ComparatorCtx comparatorCtx = ctx.getComparatorCtx(range);

        StreamingComparator streamingComparator = comparatorCtx.getStreamingComparator();

        int requestId = ctx.generateRequestId();

        Result<Keys, Keys> result = ctx.getFutureManager().buildFuture(requestId, Keys.class, Keys.class, builder -> builder
                .doInWorkerThread(() -> streamingComparator.requestKeysBatch(ctx))
                .doInDataProcessingThread(keys -> {

                    taskLogger.log("Loading SysIds from mirror database and comparing them with SysIds from ServiceNow.", this.getClass());
                    // The mirrored batch is requested before the comparison. The result is stored
                    // on the comparator context, where processLoadedValue and
                    // getKeysOfRecordsToDownload read it later.
                    streamingComparator.requestMirroredBatch();

                    ComparisonResult comparisonResult = comparatorCtx.getStreamingComparator()
                            .loadBatchAndCompare();

                    comparatorCtx.setComparisonResult(comparisonResult);

                    taskLogger.log("%,d keys selected: %,d to insert, %,d to update, %,d to delete.",
                            keys.getCount(),
                            comparisonResult.created().size(),
                            comparisonResult.updated().size(),
                            comparisonResult.removed().size(),
                            this.getClass());

                    return keys;
                })
                .doInDataProcessingThread(keys -> {
                    // Runs after the comparison step, so consumers of these keys find the
                    // comparison result already stored.
                    dataProcessing.consume(requestId, keys);
                    return keys;
                })
                .close()
        );
        return new StepByStepReplication.RequestFuture<>(requestId, result.getLast());
    }

    /**
     * Records dry-run updates and the progress marker before the base implementation runs.
     */
    @Override
    protected Keys processLoadedValue(Range<String> range, Keys value, C ctx, ReplicationCallback<C> callback) {
        ComparatorCtx comparatorCtx = ctx.getComparatorCtx(range);
        ComparisonResult comparisonResult = comparatorCtx.getComparisonResult();

        if (ctx.getJobData().getMirrorJobDryRun().isActive()) {
            ctx.addToToDryRunUpdateBuffer(range, comparisonResult.updatedSysIds());
        }

        // The comparator's last compared sys_id becomes this range's progress marker.
        ctx.setLastSuccessfullyComparedSysId(range, comparisonResult.lastComparedSysId());

        Keys keys = super.processLoadedValue(range, value, ctx, callback);

        if (taskLogger.isTraceEnabled()) {
            taskLogger.logTrace("Keys: %s", StringUtilsExtension.getNonNullString(keys.getCommaSeparatedKeys()), this.getClass());
        }

        return keys;
    }

    /**
     * The base split decides the ranges. They are registered in the context first (mutex, buffers,
     * progress), then one comparator context is built per range; request and DiffSplitContext both
     * depend on that context.
     */
    @Override
    protected List<Range<String>> splitSysIdNamespace(C ctx, ReplicationCallback<C> callback) {
        List<Range<String>> ranges = super.splitSysIdNamespace(ctx, callback);

        ctx.initRanges(ranges);

        for (Range<String> range : ranges) {
            ctx.addComparatorCtx(range, comparatorCtxFactory.create(range, ctx, keysProvider));
        }
        return ranges;
    }

    /**
     * Returns empty Keys when no comparison has run for the range or record requests are disabled;
     * otherwise drains sys_ids from the range's upsert queue.
     */
    @Override
    protected Keys getKeysOfRecordsToDownload(Keys keys, Range<String> range, C ctx) {
        ComparisonResult comparisonResult = ctx.getComparatorCtx(range).getComparisonResult();

        if (comparisonResult != null && ctx.isRecordsRequestsEnabled()) {
            Queue<String> queue = ctx.getUpsertBuffer(range).getKeysToUpsert();

            // Counts only this batch's created plus updated sys_ids; removed sys_ids never enter
            // the upsert queue.
            long upsertedCountInThisResult = comparisonResult.createdSysIds().size() + comparisonResult.updatedSysIds().size();

            if (upsertedCountInThisResult > 0) {
                queue.addAll(comparisonResult.createdSysIds());
                queue.addAll(comparisonResult.updatedSysIds());
            }

            // When the comparator has no further batches, the loop drains the whole queue
            // regardless of the threshold.
            boolean willStop = !ctx.getComparatorCtx(range).getStreamingComparator().hasNext();
            boolean hasEnoughKeys = queue.size() >= ctx.getMinKeysToUpsert();

            // Largest multiple of the minimum that fits in the queue. With a minimum of 200 and
            // 530 queued keys, 400 are drained and 130 wait. A minimum of 0 drains nothing unless
            // willStop.
            int nbrOfKeysToDrain = ctx.getMinKeysToUpsert() != 0 ? queue.size() - (queue.size() % ctx.getMinKeysToUpsert()) : 0;

            List<String> keysToDownload = null;

            // Keys leave from the head in arrival order; keysToDownload stays null when nothing is
            // drained.
            for (int i = 0; (!queue.isEmpty()) && (willStop || (i < nbrOfKeysToDrain && hasEnoughKeys)); i++) {
                String key = queue.peek();
                if (keysToDownload == null) {
                    keysToDownload = new LinkedList<>();
                }
                keysToDownload.add(key);
                queue.poll();
            }

            // Drained keys move into the being-upserted set, so getOldestKey still sees them;
            // addKeyBeingUpserted ignores a null list.
            ctx.getUpsertBuffer(range).addKeyBeingUpserted(keysToDownload);

            // Logs only when keys are left waiting and this batch added new ones.
            if (!queue.isEmpty() && upsertedCountInThisResult > 0) {
                taskLogger.log("Stored SysIds to the queue. Download and insert starts at %,d records. Queue size: %,d", ctx.getMinKeysToUpsert(), queue.size(), this.getClass());
            }
            return Keys.fromSysIdCollection(keysToDownload);
        } else {
            return Keys.empty();
        }
    }

    /**
     * Chosen per call from the dry-run flag, the same flag that sets the context's threshold to 1.
     */
    @Override
    protected RecordsProvider getRecordsProvider(C ctx) {
        return ctx.getJobData().getMirrorJobDryRun().isActive() ? dryRunRecordsProvider : recordsProvider;
    }

    /**
     * Returns a new factory on each call, built with this replication's logger.
     */
    @Override
    protected SplitContextsFactory<C, Keys> getSplitContextsFactory() {
        return new DiffSplitContextFactory<>(taskLogger);
    }

    @Override
    protected int getPartitionBatchSize(C ctx) {
        return partitionSizeProvider.get(ctx);
    }
}
