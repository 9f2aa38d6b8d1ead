/*
 * Implements AttachmentLogger with empty methods, so code holding a logger can call every hook
 * unconditionally while nothing is written.
 */
package com.lordeTia.service.mirror.attachment.logger;

import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.mirror.attachment.AttachmentDataProvider;

import java.io.File;
import java.util.Optional;

public class AttachmentLoggerNoop implements AttachmentLogger {

    @Override
    public boolean enabled() {
        // This is always false, so callers that check enabled() before building log data skip that
        // work.
        return false;
    }

    @Override
    public void attachmentReceived(String sysId, int position, String value) {
    }

    @Override
    public void gzippedDataWrittenToFile(String sysId, File file, int position, boolean append) {
    }

    @Override
    public void decodedBase64(String sysId, int position, byte[] decodedValue) {
    }

    @Override
    public void ungzipFailed(String sysId, File gzippedFile) {
    }

    @Override
    public void shouldStopCalled(Optional<RecordRow> lastRowMaybe, AttachmentDataProvider.LastBatch lastBatch, Keys attachmentKeys) {
    }

    @Override
    public void sysAttachmentDocReceived(RecordList attachments, Optional<RecordRow> lastRowMaybe, Keys attachmentKeys) {

    }
}
