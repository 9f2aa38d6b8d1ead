package com.lordeTia.service.mirror.replication.impl.diff;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.impl.attachments.AttachmentReplicationContextSupport;
import com.lordeTia.service.mirror.replication.impl.get_keys_get_records.AlgorithmConfig;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSupport;
import com.lordeTia.service.mirror.resume.SingleReplicationResumeState;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The context for attachment diff keys by keys replication. This class extends {@link DiffKeyByKeyReplicationContext}
 * by adding a {@link AttachmentReplicationContextSupport} member and
 * a map that links sys_id ranges with lists of {@link java.util.concurrent.CompletableFuture} for asynchronous
 * download of records.
 *
 */
public class DiffAttachmentKeyByKeyReplicationContext extends DiffKeyByKeyReplicationContext {

    /**
     * Keyed by Range equality, so only a range equal to the one used when adding finds its
     * futures.
     */
    private final Map<Range<String>, List<CompletableFuture<Void>>> recordsCompletableFutures = new HashMap<>();
    private final AttachmentReplicationContextSupport attachmentReplicationContextSupport;

    public DiffAttachmentKeyByKeyReplicationContext(MirrorJobData jobData, int getRecordsBatchSize, int getKeysBatchSize,
                                                    KeyBasedDataProviderService dataProviderService, SncEncodedQuery encodedQuery,
                                                    boolean checkUpdated, ReplicationSourceAndTarget sourceAndTarget, Long replicationId,
                                                    SingleReplicationResumeState singleReplicationResumeState,
                                                    SyncRunInterruptionChecker interruptionChecker,
                                                    ReferenceFieldType referenceFieldType,
                                                    AttachmentReplicationContextSupport attachmentReplicationContextSupport,
                                                    AlgorithmConfig algorithmConfig, SysIdRangeSupport sysIdRangeSupport) {

        // The table handed to the superclass always comes from the attachment support.
        super(jobData, attachmentReplicationContextSupport.getSncTable(), getRecordsBatchSize, getKeysBatchSize,
                dataProviderService, encodedQuery, checkUpdated, sourceAndTarget, replicationId,
                singleReplicationResumeState, interruptionChecker, referenceFieldType, algorithmConfig, sysIdRangeSupport);

        this.attachmentReplicationContextSupport = attachmentReplicationContextSupport;
    }

    public AttachmentReplicationContextSupport getAttachmentReplicationContextSupport() {
        return this.attachmentReplicationContextSupport;
    }

    /**
     * Adds a CompletableFuture to the list of records futures for a specific sys_id range.
     *
     * @param range  The range to which the records belong.
     * @param future The CompletableFuture to be added.
     */
    public void addRecordsFuture(Range<String> range, CompletableFuture<Void> future) {
        // Futures accumulate per range until that range is cleared; adding the same future twice
        // stores it twice.
        recordsCompletableFutures.computeIfAbsent(range, it -> new ArrayList<>()).add(future);
    }

    /**
     * Clears all CompletableFutures associated with a specific sys_id range from the context.
     *
     * @param range The range for which to clear the futures.
     */
    public void clearRecordsFutures(Range<String> range) {
        // An absent range is a no-op.
        List<CompletableFuture<Void>> completableFutures = recordsCompletableFutures.get(range);

        if (completableFutures == null) {
            return;
        }

        // Only the map entry is dropped; the futures are neither cancelled nor awaited.
        recordsCompletableFutures.remove(range);
    }

    /**
     * Retrieves a list of CompletableFutures associated with a specific sys_id range.
     *
     * @param range The range for which to retrieve the CompletableFutures.
     * @return A list of CompletableFutures associated with the given range, or a list holding a single
     * already completed future if none were added for the range.
     */
    public List<CompletableFuture<Void>> getRecordsFuture(Range<String> range) {
        // A range that was never registered gets one already completed future, so anything
        // combining the list proceeds at once.
        if (!recordsCompletableFutures.containsKey(range)) {
            return List.of(CompletableFuture.completedFuture(null));
        }

        // This is the stored list itself, so later adds for the range are visible through it.
        var completableFutures = recordsCompletableFutures.get(range);

        // computeIfAbsent never stores null here, so the stored list is normally returned; a null
        // entry would give an empty list.
        return completableFutures != null ? completableFutures : List.of();
    }
}
