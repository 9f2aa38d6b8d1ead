/*
 * Turns a batch attachment response into files and rows. It drives AttachmentBatchResponseParser
 * with a callback that checks for interruption before each entry and streams each entry's decoded
 * content into a temp file named by its sys id. For each entry it then records one row. The
 * callback is created anew for every deserialize call, so records from different responses are
 * never mixed.
 */
package com.lordeTia.ws.impl.rest.attachment;

import com.lordeTia.dto.snc.AttachmentRecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.mirror.attachment.AttachmentTmpDirectory;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.springframework.stereotype.Component;

@Component
public class AttachmentBatchRecordListJsonDeserializer {

    private final AttachmentTmpDirectory attachmentTmpDirectory;
    private final SyncRunInterruptionChecker syncRunInterruptionChecker;
    private final AttachmentBatchResponseParser parser;

    public AttachmentBatchRecordListJsonDeserializer(AttachmentTmpDirectory attachmentTmpDirectory, SyncRunInterruptionChecker syncRunInterruptionChecker, AttachmentBatchResponseParser parser) {
        this.attachmentTmpDirectory = attachmentTmpDirectory;
        this.syncRunInterruptionChecker = syncRunInterruptionChecker;
        this.parser = parser;
    }

    public AttachmentRecordList deserialize(InputStream is) throws IOException {
        // A new callback per call holds this response's rows, and they are returned once parsing
        // has finished.
        var callback = new AttachmentParserCallback(syncRunInterruptionChecker, attachmentTmpDirectory);
        parser.parse(is, callback);
        return callback.records;
    }

    private static class AttachmentParserCallback extends AttachmentBatchResponseParser.Callback {
        private final SyncRunInterruptionChecker syncRunInterruptionChecker;
        private final AttachmentTmpDirectory attachmentTmpDirectory;

        private final AttachmentRecordList records = new AttachmentRecordList();

        private AttachmentParserCallback(SyncRunInterruptionChecker syncRunInterruptionChecker, AttachmentTmpDirectory attachmentTmpDirectory) {
            this.syncRunInterruptionChecker = syncRunInterruptionChecker;
            this.attachmentTmpDirectory = attachmentTmpDirectory;
        }

        /**
         * Runs before each entry, so a long batch can be stopped between attachments rather than
         * only at the end.
         */
        @Override
        void beforeRecord() {
            syncRunInterruptionChecker.check();
        }

        /**
         * The parent directory is created first, and TRUNCATE_EXISTING lets a repeated download
         * overwrite an older file for the same sys id. reader writes the decoded content straight
         * to disk, so the whole attachment is never held in memory.
         */
        @Override
        void readRecordData(String attachmentSysId, AttachmentBatchResponseParser.DataReader reader) throws IOException {
            File file = attachmentTmpDirectory.getGzippedFileBySysId(attachmentSysId);

            Files.createDirectories(file.toPath().getParent());

            try (OutputStream out = Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                reader.read(out);
            }
        }

        /**
         * The row uses the sys id for both sys_id and sys_attachment, with position "0", matching
         * the rows built by AttachmentResponseExtractor.
         */
        @Override
        void afterRecord(String attachmentSysId) {
            RecordRow row = new RecordRow();
            row.addColumn("sys_id", attachmentSysId);
            row.addColumn("sys_attachment", attachmentSysId);
            row.addColumn("position", "0");
            records.add(row);
        }
    }
}
