package com.lordeTia.service.mirror.replication.impl.diff;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.mirror.replication.impl.GenericFuture;
import com.lordeTia.service.mirror.replication.impl.KeysSplitContext;
import com.lordeTia.streamingComparator.StreamingComparator;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

/**
 * The context for attachments differential replication managing differential replication processes for a specific attachments segment.
 * This class extends {@link KeysSplitContext}, focusing on the differential (i.e., changed or new records) replication
 * of attachments based on the specified range. It integrates a {@link StreamingComparator} to compare data streams,
 * facilitating the identification and handling of attachment differences between the ServiceNow source and the mirror database.
 * <p>
 * The {@link DiffAttachmentsSplitContext} manages the lifecycle of differential replication for attachments
 * within its range.
 * </p>
 */
public class DiffAttachmentsSplitContext extends KeysSplitContext {

    /**
     * The context managing the differential replication of attachments for the specific range. It contains all necessary
     * settings and state information to perform the diff replication process.
     */
    private final DiffAttachmentKeyByKeyReplicationContext diffCtx;

    /**
     * The stream comparator used to compare attachment data between ServiceNow and the mirror database. This comparator
     * is essential for identifying the changes or new records that need to be processed.
     */
    private final StreamingComparator streamingComparator;

    /**
     * Constructs a new {@link DiffAttachmentsSplitContext} for a specific range and differential attachment replication context.
     * This context sets up the necessary infrastructure to handle the diff replication of attachments within the given range,
     * using the provided replication context and preset stream comparator.
     *
     * @param range   The range of data (sys_IDs) this segment handles during the differential replication process.
     * @param diffCtx The differential replication context associated with this range and providing necessary configurations.
     */
    public DiffAttachmentsSplitContext(Range<String> range,
                                       DiffAttachmentKeyByKeyReplicationContext diffCtx) {
        // The superclass is set up first. The comparator is looked up once here, so a comparator
        // context set later for this range is not seen.
        super(range, diffCtx);

        // Initialize the streaming comparator from the differential attachment replication context's comparator context.
        // This comparator is used to identify differences between the source and target data sets.
        this.streamingComparator = diffCtx.getComparatorCtx(range).getStreamingComparator();
        this.diffCtx = diffCtx;
    }

    /**
     * Determines whether the differential replication process for this attachment context has been completed.
     * The process is considered complete when there are no more differences found by the streaming comparator
     * and no keys are left to upsert in the upsert buffer of the range.
     *
     * @return {@code true} if the replication process for this segment is finished, {@code false} otherwise.
     */
    @Override
    public boolean isFinished() {
        // A null queue of keys to upsert counts as empty.
        var upsertBuffer = diffCtx.getUpsertBuffer(getRange());
        Queue<String> keysToUpsert = upsertBuffer.getKeysToUpsert();

        // The replication is considered finished when there are no more differences from the comparator
        // and there are no keys left to upsert in the buffer.
        return !streamingComparator.hasNext() && (keysToUpsert == null || keysToUpsert.isEmpty());
    }

    /**
     * Sets the future of this context to the specified {@link GenericFuture}
     * by delegating to {@link KeysSplitContext}.
     *
     * @param future The {@link GenericFuture} representing the asynchronous operation to be associated with this context.
     */
    @Override
    public void setFuture(final GenericFuture<Keys> future) {
        // The stored future is never altered. getFuture wraps it on each read, so the stored
        // future itself never waits for the record downloads.
        super.setFuture(future);
    }

    /**
     * Retrieves the future of this context, incorporating all records
     * associated with the context's range.
     *
     * @return A modified GenericFuture that includes asynchronous record
     * processing operations, or null if the keys future is absent.
     */
    @Override
    public GenericFuture<Keys> getFuture() {
        // Retrieve the base keys future from the superclass.
        GenericFuture<Keys> keysGF = super.getFuture();

        // Return null if there is no keys future to process.
        if (keysGF == null) {
            // In this case no record futures are combined and callers get null, not a completed
            // future. Otherwise the returned future completes only after the keys future and every
            // records future of the range; a failure in any of them fails it, and an empty list
            // adds no wait.
            return null;
        }

        // Fetch all associated record futures for this context's range.
        List<CompletableFuture<Void>> recordsFutures = diffCtx.getRecordsFuture(getRange());

        // Combine all record futures into a single CompletableFuture.
        CompletableFuture<Void> cfs = CompletableFuture.allOf(recordsFutures.toArray(new CompletableFuture[0]));

        // Merge the keys future and the combined records future into a new CompletableFuture.
        // Note: The keys from the original future are retained, while the records futures are not propagated.
        CompletableFuture<Keys> newKeysCF = keysGF.getTypedCompletableFuture()
                .thenCombine(cfs, (keys, none) -> keys);

        // Return a new GenericFuture with the modified CompletableFuture.
        return new GenericFuture<>(newKeysCF, diffCtx.getInterruptionChecker());
    }
}
