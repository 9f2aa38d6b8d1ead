/*
 * Reads a file in chunkSize pieces and passes each piece to a consumer, Base64-encoded and in file
 * order.
 */
package com.lordeTia.service.export.dataViewer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AttachmentChunker {

    @Value("${lordeTia.dataViewer.exportXmlAttachmentChuckSizeInBytes:4096}")
    private int chunkSize;

    /**
     * position is the zero-based chunk index, not a byte offset; length is the raw byte count
     * before encoding.
     */
    public record AttachmentDocChunk(int position, String base64Data, int length) {
    }

    public void withChunks(File file, Consumer<AttachmentDocChunk> consumer) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[chunkSize];
            int position = 0;
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {

                // A short read is trimmed so bytes from an earlier read are not encoded. For
                // example, a 10000-byte file with the 4096 default gives lengths 4096, 4096 and
                // 1808 when each read fills the buffer.
                byte[] chunkData = bytesRead == chunkSize
                    ? buffer.clone()
                    : Arrays.copyOf(buffer, bytesRead);

                String base64 = Base64.getEncoder().encodeToString(chunkData);

                consumer.accept(new AttachmentDocChunk(
                    position,
                    base64,
                    bytesRead
                ));
                position++;
            }
        }
    }
}
