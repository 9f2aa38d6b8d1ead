/*
 * Callbacks for debug logging of attachment processing: a raw value arriving at a position,
 * gzipped data written to a file, Base64 decoding, a failed ungzip, and two batch-level events
 * that carry attachment keys and an optional last row.
 */
package com.lordeTia.service.mirror.attachment.logger;

import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.mirror.attachment.AttachmentDataProvider;

import java.io.File;
import java.util.Optional;

public interface AttachmentLogger {

    boolean enabled();

    void attachmentReceived(String sysId, int position, String value);

    void gzippedDataWrittenToFile(String sysId, File file, int position, boolean append);

    void decodedBase64(String sysId, int position, byte[] decodedValue);

    void ungzipFailed(String sysId, File file);

    void shouldStopCalled(Optional<RecordRow> lastRowMaybe, AttachmentDataProvider.LastBatch lastBatch, Keys attachmentKeys);

    void sysAttachmentDocReceived(RecordList attachments, Optional<RecordRow> lastRowMaybe, Keys attachmentKeys);
}
