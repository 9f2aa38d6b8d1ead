/*
 * Saves one attachment response to its temp file as-is, without decoding, and returns a list with
 * one row for it.
 */
package com.lordeTia.ws.impl.rest.attachment;

import com.lordeTia.dto.snc.AttachmentRecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.mirror.attachment.AttachmentTmpDirectory;
import com.lordeTia.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseExtractor;

public class AttachmentResponseExtractor implements ResponseExtractor<AttachmentRecordList> {

    private final AttachmentTmpDirectory attachmentTmpDirectory;
    private final String attachmentSysId;

    public AttachmentResponseExtractor(AttachmentTmpDirectory attachmentTmpDirectory, String attachmentSysId) {
        this.attachmentTmpDirectory = attachmentTmpDirectory;
        this.attachmentSysId = attachmentSysId;
    }

    @Override
    public AttachmentRecordList extractData(ClientHttpResponse response) throws IOException {
        File file = attachmentTmpDirectory.getGzippedFileBySysId(attachmentSysId);

        Files.createDirectories(file.toPath().getParent());

        // The body stream is not closed here, because RestTemplate closes the response after
        // extractData returns.
        InputStream inputStream = response.getBody();

        // Parent directories are created above, and TRUNCATE_EXISTING overwrites an earlier file
        // for the same sys id.
        try (OutputStream out = Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            IOUtils.copy(inputStream, out);
        }

        // This is the same row shape as the batch deserializer produces: the sys id in both sys_id
        // and sys_attachment, with position "0".
        RecordRow row = new RecordRow();
        row.addColumn("sys_id", attachmentSysId);
        row.addColumn("sys_attachment", attachmentSysId);
        row.addColumn("position", "0");

        AttachmentRecordList attachments = new AttachmentRecordList();
        attachments.add(row);

        return attachments;
    }
}
