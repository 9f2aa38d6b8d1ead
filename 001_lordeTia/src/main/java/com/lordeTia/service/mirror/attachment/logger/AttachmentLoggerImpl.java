/*
 * Writes attachment debug output through TaskLogger, with AttachmentConfig deciding what gets
 * written. The four per-attachment methods log only when debugging is enabled for that exact
 * sysId, and the gzipped-file and ungzip-failure methods also dump the file's bytes as hex. The
 * two batch methods first require debugging to be enabled at all. They then log only when some
 * configured debug sys ids appear among the batch's attachment keys, and they name those ids in
 * the output. Every log call passes getClass() as its last argument, after the format values.
 */
package com.lordeTia.service.mirror.attachment.logger;

import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.attachment.AttachmentConfig;
import com.lordeTia.service.mirror.attachment.AttachmentDataProvider;
import com.lordeTia.util.StringUtilsExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class AttachmentLoggerImpl implements AttachmentLogger {

    private final TaskLogger taskLogger;
    private final AttachmentConfig attachmentConfig;

    public AttachmentLoggerImpl(TaskLogger taskLogger, AttachmentConfig attachmentConfig) {
        this.taskLogger = taskLogger;
        this.attachmentConfig = attachmentConfig;
    }

    @Override
    public boolean enabled() {
        return attachmentConfig.isDebugEnabled();
    }

    @Override
    public void attachmentReceived(String sysId, int position, String value) {
        // This check is per id, so debug output for any attachment that is not configured is
        // skipped.
        if (!attachmentConfig.isDebugEnabledForAttachmentWithSysId(sysId)) {
            return;
        }
        taskLogger.log("Attachment: %s, position: %s, value: %s",
                                    sysId, position, value, getClass());
    }

    @Override
    public void gzippedDataWrittenToFile(String sysId, File file, int position, boolean append) {
        if (!attachmentConfig.isDebugEnabledForAttachmentWithSysId(sysId)) {
            return;
        }
        taskLogger.log("Gzipped attachment written to file. SysId: %s. File: %s. Position:%s, Append: %s.",
                                    sysId, file.getAbsolutePath(), position, append, getClass());
        // After the summary line, the whole file is dumped in hex, one log entry per 1024-byte
        // chunk.
        readFileAndLogBytes(file);
    }

    @Override
    public void decodedBase64(String sysId, int position, byte[] decodedValue) {
        if (!attachmentConfig.isDebugEnabledForAttachmentWithSysId(sysId)) {
            return;
        }
        taskLogger.log("Decoded Base64 value of %s, position: %s. Bytes: %s",
                                    sysId, position, bytesAsHex(decodedValue), getClass());
    }

    @Override
    public void ungzipFailed(String sysId, File gzippedFile) {
        if (!attachmentConfig.isDebugEnabledForAttachmentWithSysId(sysId)) {
            return;
        }

        taskLogger.log("Failed to ungzip attachment: %s. File: %s.",
                                    sysId, gzippedFile.getAbsolutePath(), getClass());
        // The bytes that failed to ungzip are dumped the same way, so the file's actual content
        // can be inspected.
        readFileAndLogBytes(gzippedFile);
    }

    @Override
    public void shouldStopCalled(Optional<RecordRow> lastRowMaybe, AttachmentDataProvider.LastBatch lastBatch, Keys attachmentKeys) {
        if (!enabled()) {
            return;
        }
        // This set holds the configured debug ids that also appear in this batch's keys; when none
        // overlap, nothing is logged even though debugging is on.
        Set<String> matchingSysIds = getMatchingSysIds(attachmentKeys);
        if (matchingSysIds.isEmpty()) {
            return;
        }
        taskLogger.log("Should stop (%s): Last row present=%s", StringUtilsExtension.join(matchingSysIds, ", "), lastRowMaybe.isPresent(), getClass());
        // The second entry reports the lastBatch sysId, attachment id and position, and it is
        // written only when a last row is present.
        lastRowMaybe.ifPresent(lastRow -> taskLogger.log("Should stop. SysId=%s, SysAttachment=%s, position=%s",
                                                            lastBatch.sysId(), lastBatch.attachmentId(), lastBatch.position(), getClass()));
    }

    private Set<String> getMatchingSysIds(Keys attachmentKeys) {
        // The keys are converted to a set once, so each configured id is checked by lookup; for
        // example, configured {a, b} and keys {b, c} give {b}.
        Set<String> attachmentKeySet = attachmentKeys.toSet();
        return attachmentConfig.getAttachmentSysIdsToDebug().stream()
            .filter(attachmentKeySet::contains)
            .collect(Collectors.toSet());
    }

    @Override
    public void sysAttachmentDocReceived(RecordList attachments, Optional<RecordRow> lastRowMaybe, Keys attachmentKeys) {
        if (!enabled()) {
            return;
        }
        Set<String> matchingSysIds = getMatchingSysIds(attachmentKeys);
        if (matchingSysIds.isEmpty()) {
            return;
        }
        // Each row becomes a tuple of its sys_id, sys_attachment and position values, and the
        // tuples are joined by commas; for example, two rows give (x, y, 0), (x, y, 1).
        String attachmentsSummary = attachments.stream()
            .map(attachment -> "(" + attachment.getValueOfColumn("sys_id")
                + ", " + attachment.getValueOfColumn("sys_attachment")
                + ", " + attachment.getValueOfColumn("position") + ")")
            .collect(Collectors.joining(", "));
        taskLogger.log("Attachments (sys_id, sys_attachment, position): %s", attachmentsSummary, getClass());
        String matchingIdsCsv = StringUtilsExtension.join(matchingSysIds, ", ");
        // Both branches prefix the matching ids, so the last-row entry can be tied to the
        // attachments that triggered it.
        if (lastRowMaybe.isEmpty()) {
            taskLogger.log("Last row (%s): not present.", matchingIdsCsv, getClass());
        } else {
            lastRowMaybe.ifPresent(lastRow -> taskLogger.log("Last row (%s): SysId=%s, SysAttachment=%s, position=%s",
                                                                    matchingIdsCsv, lastRow.getValueOfColumn("sys_id"),
                                                                    lastRow.getValueOfColumn("sys_attachment"),
                                                                    lastRow.getValueOfColumn("position"), getClass()));
        }
    }

    private void readFileAndLogBytes(File file) {
        // try-with-resources closes the stream whether the read ends normally or with an
        // exception. A read failure is logged with its stack trace and is not rethrown.
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[1024];
            int totalBytes = 0;
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                // Only bytesRead bytes are formatted, because a short final read leaves bytes from
                // the previous chunk in the rest of the buffer.
                taskLogger.log("%s", bytesAsHex(buffer, bytesRead), getClass());
                totalBytes += bytesRead;
            }
            taskLogger.log("Total bytes read: %s", totalBytes, getClass());
        }
        catch (IOException e) {
            taskLogger.log("Failed to read file: %s", file.getAbsolutePath(), getClass());
            taskLogger.logStackTrace(e);
        }
    }

    private String bytesAsHex(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // %02X prints two uppercase hex digits per byte, followed by a space, and negative
            // bytes print as their unsigned value; for example, {10, -1} gives "0A FF ".
            sb.append(String.format("%02X ", bytes[i]));
        }
        return sb.toString();
    }

    private String bytesAsHex(byte[] bytes) {
        return bytesAsHex(bytes, bytes.length);
    }

}
