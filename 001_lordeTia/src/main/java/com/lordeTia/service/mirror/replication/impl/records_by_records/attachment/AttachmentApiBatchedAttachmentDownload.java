/*
 * Downloads attachments through the attachment API in groups limited by both item count and
 * expected bytes. The future manager repeats a work step in a worker thread. Each step asks
 * nextBatch for the next run of keys, starting at the shared nextIdx cursor, fetches them in one
 * call and advances a log counter. The stop check ends the loop once nextIdx reaches the end of
 * the key list. Keys and sizes are matched by index, so the key list keeps its given order and its
 * duplicates instead of being sorted into a set.
 */
package com.lordeTia.service.mirror.replication.impl.records_by_records.attachment;

import com.lordeTia.dto.snc.AttachmentRecordList;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.util.ObjectHolder;
import com.lordeTia.ws.SncService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentApiBatchedAttachmentDownload implements AttachmentDownload {

    @Autowired
    protected TaskLogger taskLogger;

    @Autowired
    protected SyncRunInterruptionChecker interruptionChecker;

    @Autowired
    private SncService sncService;

    @Override
    public CompletableFuture<Void> download(
            String batchId,
            Keys attachmentKeys,
            AttachmentDownloadConfig config,
            ReplicationContext ctx,
            List<Integer> expectedSizeInBytes
    ) {
        final List<String> attachmentKeysToDownload = attachmentKeys.toList();
        final ObjectHolder<Integer> batchNumber = new ObjectHolder<>(0);
        final ObjectHolder<Integer> nextIdx = new ObjectHolder<>(0);

        // An empty key list completes immediately and nextBatch is never called.
        if (attachmentKeysToDownload.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        // Only nextBatch writes nextIdx, so the loop ends after the step whose batch took the last
        // key.
        final Supplier<Boolean> shouldStop = () -> taskLogger.callWithPrefix(
                batchId, () -> nextIdx.getValue() >= attachmentKeysToDownload.size()
        );

        return ctx.getFutureManager().doUntilInWorkerThread(batchId, () -> {
            var ii = batchNumber.getValue();
            var batch = nextBatch(attachmentKeysToDownload, expectedSizeInBytes, nextIdx, config);

            taskLogger.log("%,d. Downloading attachments: %s.", ii, batch.sysIds().size(), ii, getClass());

            AttachmentRecordList attachments;

            // A one-key batch goes through the single-attachment call; larger batches use the
            // multi-key call.
            if (batch.sysIds().size() == 1) {
                attachments = sncService.getAttachment(batch.sysIds().getFirst());
            } else {
                attachments = sncService.getAttachments(batch.sysIds());
            }

            taskLogger.log("%,d. Downloaded attachments: %s.", ii, attachments.size(), getClass());

            batchNumber.setValue(batchNumber.getValue() + 1);
        }, shouldStop, Void.class, String.format("attachmentApi:%s", batchId));
    }

    /**
     * Builds one batch without requiring additional intermediate collections or index lookups.
     * <p>
     * If {@code maxBatchSizeBytes} would be exceeded, the first item may still be included by itself.
     *
     * @param attachmentKeysToDownload all keys to download (in order)
     * @param expectedSizeInBytes      expected size per key aligned by index with {@code attachmentKeysToDownload}
     * @param nextIdx                  mutable index pointer; on return it'll point to the next not-yet-batched index
     * @param config                   batching configuration
     * @return next batch
     */
    private Batch nextBatch(
            List<String> attachmentKeysToDownload,
            List<Integer> expectedSizeInBytes,
            ObjectHolder<Integer> nextIdx,
            AttachmentDownloadConfig config
    ) {
        Objects.requireNonNull(attachmentKeysToDownload, "attachmentKeysToDownload");
        Objects.requireNonNull(expectedSizeInBytes, "expectedSizeInBytes");
        Objects.requireNonNull(nextIdx, "nextIdx");

        // Sizes are looked up by each key's index, so lists of different lengths would pair keys
        // with the wrong sizes or run past the end.
        if (attachmentKeysToDownload.size() != expectedSizeInBytes.size()) {
            throw new IllegalArgumentException(
                    "attachmentKeysToDownload.size() must equal expectedSizeInBytes.size()"
            );
        }

        int start = nextIdx.getValue();
        if (start < 0 || start > attachmentKeysToDownload.size()) {
            throw new IllegalArgumentException("nextIdx out of range: " + start);
        }
        if (start == attachmentKeysToDownload.size()) {
            // nothing left
            return new Batch(List.of(), 0L);
        }

        // Capacity is the smaller of the count limit and the keys left; for example, batchSize 50
        // with 3 keys left allocates 3.
        List<String> sysIds = new ArrayList<>(Math.min(config.batchSize(), attachmentKeysToDownload.size() - start));
        long totalBytes = 0L;

        int idx = start;
        // Example with batchSize 3, maxBatchSizeBytes 100 and sizes 60, 50, 30, 200. The first
        // call takes key 0 (60) and stops because 60+50 exceeds 100, leaving nextIdx at 1. The
        // second call takes keys 1 and 2 (80 in total) and stops at the 200. The third call takes
        // key 3 alone, since the batch is still empty, leaving nextIdx at 4, the list size.
        while (idx < attachmentKeysToDownload.size() && sysIds.size() < config.batchSize()) {
            // Unboxing means a null size here throws NullPointerException.
            int itemSize = expectedSizeInBytes.get(idx);

            if (itemSize < 0) {
                throw new IllegalArgumentException("Negative size at index " + idx + ": " + itemSize);
            }

            // Always allow at least 1 item (even if itself > max)
            if (!sysIds.isEmpty() && (totalBytes + itemSize) > config.maxBatchSizeBytes()) {
                break; // stop before adding this item
            }

            // add the item
            sysIds.add(attachmentKeysToDownload.get(idx));
            // totalBytes is a long, so summing many int sizes cannot overflow before the
            // comparison with the cap.
            totalBytes += itemSize;
            idx++;
        }

        // Writing idx back advances the caller's cursor and, through it, drives the stop check.
        nextIdx.setValue(idx);

        return new Batch(sysIds, totalBytes);
    }

    /**
     * Pairs the chosen keys with their summed expected size; download reads only the keys.
     */
    private record Batch(List<String> sysIds, long totalBytes) {
    }
}
