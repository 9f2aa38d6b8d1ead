/*
 * Compresses strings to gzip bytes and turns stored text back into plain text. unGzip returns JSON
 * text as it is, decodes Base64 text that holds gzip data, and returns any other input unchanged,
 * so no input makes it throw. gzip uses the highest deflate level through a subclass that reaches
 * the protected deflater.
 */
package com.lordeTia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
    public byte[] gzip(String src) {
        // The initial buffer size is only a hint, and the stream grows as needed.
        ByteArrayOutputStream os = new ByteArrayOutputStream(src.length());

        try (MyGZIPOutputStream gzipOs = new MyGZIPOutputStream(os)) {
            gzipOs.setLevel(Deflater.BEST_COMPRESSION);
            gzipOs.write(src.getBytes(StandardCharsets.UTF_8));
            // finish writes the gzip trailer, so toByteArray returns a complete stream before the
            // try block closes it.
            gzipOs.finish();

            return os.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("Failed to Gzip data.", e);
        }
    }

    public String unGzip(String src) {
        if (src == null) {
            return "";
        }

        // Text starting with a brace is taken as raw JSON, and no decoding is tried.
        if (src.startsWith("{")) {
            return src;
        }

        try {
            byte[] bytes = Base64.getDecoder().decode(src.getBytes(StandardCharsets.UTF_8));
            // Checks the two gzip magic bytes, so Base64 that decodes to other data gives back the
            // input as it is.
            if (!isCompressed(bytes)) {
                return src;
            }

            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            try (GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream)) {
                return new String(gzipInputStream.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Invalid Base64 or a broken gzip stream also falls back to the original string.
            return src;
        }
    }

    private boolean isCompressed(byte[] compressed) {
        if ((compressed == null) || (compressed.length < 2)) {
            return false;
        }

        // GZIP_MAGIC is 0x8b1f with its low byte first in the stream, so byte 0 must be 0x1f and
        // byte 1 must be 0x8b.
        return (compressed[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) && (compressed[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
    }

    static class MyGZIPOutputStream extends GZIPOutputStream {
        public MyGZIPOutputStream(OutputStream out) throws IOException {
            super(out);
        }

        public void setLevel(int level) {
            // def is the protected Deflater of GZIPOutputStream, and the new level applies to data
            // written after this call.
            this.def.setLevel(level);
        }
    }
}
