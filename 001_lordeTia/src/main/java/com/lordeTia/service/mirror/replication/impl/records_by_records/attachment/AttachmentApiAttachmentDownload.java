/*
 * Downloads attachments one at a time through the attachment API. The keys are copied into a
 * sorted set, which drops duplicates. The future manager then repeats a work step in a worker
 * thread until the stop check finds the set empty. Each step takes the smallest remaining key,
 * fetches it, removes it and raises a counter that appears only in log lines. The set and the
 * counter holder are shared by both lambdas, because lambdas can capture only effectively final
 * locals.
 */
package com.lordeTia.service.mirror.replication.impl.records_by_records.attachment;

import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.util.ObjectHolder;
import com.lordeTia.ws.SncService;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentApiAttachmentDownload implements AttachmentDownload  {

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
        final Set<String> attachmentKeysToDownload = new TreeSet<>(attachmentKeys.toList());
        final ObjectHolder<Integer> batchNumber = new ObjectHolder<>(0);

        // An empty key list completes at once, so the worker loop never starts with nothing to
        // take.
        if (attachmentKeysToDownload.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        final Supplier<Boolean> shouldStop = () -> taskLogger.callWithPrefix(
                batchId, attachmentKeysToDownload::isEmpty
        );

        return ctx.getFutureManager().doUntilInWorkerThread(batchId, () -> {
            var ii = batchNumber.getValue();
            // On a TreeSet, iterator().next() yields the smallest key in string order; on an empty
            // set it would throw NoSuchElementException.
            var attachmentSysId = attachmentKeysToDownload.iterator().next();

            taskLogger.log("%,d. Downloading attachment sys_id=%s.", ii, attachmentSysId, getClass());

            sncService.getAttachment(attachmentSysId);

            // Removal comes after the fetch, so a getAttachment call that throws leaves this key
            // in the set.
            attachmentKeysToDownload.remove(attachmentSysId);

            taskLogger.log("%,d. Downloaded attachment sys_id=%s.", ii, attachmentSysId, getClass());

            batchNumber.setValue(batchNumber.getValue() + 1);
        }, shouldStop, Void.class, String.format("attachmentApi:%s", batchId));
    }

}
