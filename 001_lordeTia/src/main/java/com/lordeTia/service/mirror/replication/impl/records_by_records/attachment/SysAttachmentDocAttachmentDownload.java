/*
 * Downloads attachments by paging through chunk rows of the sys_attachment_doc table. The future
 * manager repeats a work step in a worker thread. That step fetches one page through
 * AttachmentDataProvider, passing the current key CSV and a cursor, and stores the page's last
 * row. The stop check turns that last row into the next cursor (its sys_id, attachment id and
 * position) and ends the loop once a page comes back with no rows. The cursor, key set, CSV and
 * last row are held in holders shared by both lambdas.
 */
package com.lordeTia.service.mirror.replication.impl.records_by_records.attachment;

import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.attachment.AttachmentDataProvider;
import com.lordeTia.service.mirror.attachment.logger.AttachmentLogger;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.impl.attachments.config.OrderByColumns;
import com.lordeTia.util.ObjectHolder;
import com.lordeTia.ws.requests.SncTables;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SysAttachmentDocAttachmentDownload implements AttachmentDownload {

    @Autowired
    protected AttachmentDataProvider attachmentDataProvider;

    @Autowired
    protected TaskLogger taskLogger;

    @Autowired
    protected AttachmentLogger attachmentLogger;

    @Autowired
    protected SyncRunInterruptionChecker interruptionChecker;

    @Override
    public CompletableFuture<Void> download(
            String batchId,
            Keys attachmentKeys,
            AttachmentDownloadConfig config,
            ReplicationContext ctx,
            List<Integer> expectedSizeInBytes
    ) {
        final Set<String> attachmentKeysToDownload = new TreeSet<>(attachmentKeys.toList());
        // The starting cursor has position 0. After that, only the stop check replaces the cursor,
        // so it advances only if the stop check runs between pages.
        final ObjectHolder<AttachmentDataProvider.LastBatch> lastBatch = new ObjectHolder<>(
                new AttachmentDataProvider.LastBatch("", "", 0)
        );
        final ObjectHolder<Integer> batchNumber = new ObjectHolder<>(0);
        final ObjectHolder<Optional<RecordRow>> lastRow = new ObjectHolder<>();
        // Starts as the full key list and is rebuilt only under attachment-and-position ordering.
        final ObjectHolder<String> attachmentKeysToDownloadCsv = new ObjectHolder<>(
                attachmentKeys.getCommaSeparatedKeys()
        );

        final Supplier<Boolean> shouldStop = () -> taskLogger.callWithPrefix(batchId, () -> {
            lastRow.getValue().ifPresent(lastRowValue -> {
                // The position column is parsed with Integer.parseInt, so a non-numeric value
                // throws NumberFormatException.
                lastBatch.setValue(new AttachmentDataProvider.LastBatch(
                        /* @formatter:off */
                        /* "sys_id" of the last downloaded row                  */ lastRowValue.getValueOfColumn("sys_id"),
                        /* Last downloaded attachment "sys_attachment"          */ lastRowValue.getValueOfColumn("sys_attachment"),
                        /* Last downloaded attachment part "position"           */ Integer.parseInt(lastRowValue.getValueOfColumn("position"))
                        /* @formatter:on */
                ));
                // Under this ordering, keys that sort at or before the last row's attachment id
                // are dropped and the CSV is rebuilt, which narrows the next query. For example,
                // with keys a1, b2 and c3 and last attachment b2, only c3 remains. Other orderings
                // keep the full key list and rely on the cursor alone.
                if (config.orderByColumns() == OrderByColumns.SYS_ATTACHMENT_AND_POSITION) {
                    // remove attachment IDs already downloaded
                    attachmentKeysToDownload.removeIf(key -> key.compareTo(lastBatch.getValue().attachmentId()) <= 0);
                    attachmentKeysToDownloadCsv.setValue(Keys.fromSysIdCollection(attachmentKeysToDownload).getCommaSeparatedKeys());
                }
            });

            attachmentLogger.shouldStopCalled(lastRow.getValue(), lastBatch.getValue(), attachmentKeys);

            // An empty last row means the latest page had no rows, which ends the loop.
            return lastRow.getValue().isEmpty();
        });

        return ctx.getFutureManager().doUntilInWorkerThread(batchId, () -> {
            var ii = batchNumber.getValue();

            taskLogger.log("%,d. Downloading chunked attachments from %s.", ii, SncTables.SYS_ATTACHMENT_DOC.getName(), getClass());

            RecordList attachments = attachmentDataProvider.downloadAttachments(
                    attachmentKeysToDownloadCsv.getValue(),
                    lastBatch.getValue(),
                    config
            );

            taskLogger.log("%,d. Downloaded %,d chunks of attachments from %s.", ii, attachments.size(), SncTables.SYS_ATTACHMENT_DOC.getName(), getClass());

            batchNumber.setValue(batchNumber.getValue() + 1);
            // getMaybeLast yields an empty Optional for an empty page, which the stop check reads
            // as done.
            lastRow.setValue(attachments.getMaybeLast());

            attachmentLogger.sysAttachmentDocReceived(attachments, lastRow.getValue(), attachmentKeys);
        }, shouldStop, Void.class, String.format("sys_attachment_doc:%s", batchId));
    }

}
