/*
 * Tells whether a file starts with a fixed marker header: a set of opening bytes, then 32 ASCII
 * letters or digits, then a set of closing bytes. Only the header length is read from the file,
 * and a file shorter than the header counts as unmarked. Read failures are wrapped in
 * LordeTiaException.
 */
package com.lordeTia.service.mirror.replication.impl.records_by_records.attachment;

import com.lordeTia.service.LordeTiaException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class EncryptedAttachment {
    private static final byte[] PREFIX_OPENING_BYTES = new byte[]{-17, -73, -98, -17, -73, -97, -17, -73, -110};
    private static final byte[] PREFIX_CLOSING_BYTES = new byte[]{-17, -73, -84, -17, -73, -83};
    private static final byte PREFIX_SYS_ID_LENGTH = 32;
    // opening bytes, then 32 bytes for sys_id, then closing bytes
    private static final int PREFIX_LENGTH = PREFIX_OPENING_BYTES.length + PREFIX_SYS_ID_LENGTH + PREFIX_CLOSING_BYTES.length;

    public boolean isEncrypted(Path path) {
        try (var is = Files.newInputStream(path)) {
            return isEncrypted(is.readNBytes(PREFIX_LENGTH));
        } catch (IOException e) {
            throw new LordeTiaException("Failed to read file: " + path, e);
        }
    }

    private boolean isEncrypted(byte[] content) {
        // The length check also keeps the ranged Arrays.equals calls and the loop below within
        // bounds.
        if (content == null || content.length < PREFIX_LENGTH) {
            return false;
        }
        var startsWithOpeningBytes = Arrays.equals(
                content,
                0,
                PREFIX_OPENING_BYTES.length,
                PREFIX_OPENING_BYTES,
                0,
                PREFIX_OPENING_BYTES.length);

        if (false == startsWithOpeningBytes) {
            return false;
        }
        // next 32 bytes are the sys_id made of alphanumeric characters

        for (int i = 0; i < PREFIX_SYS_ID_LENGTH; i++) {
            byte b = content[PREFIX_OPENING_BYTES.length + i];
            if (false == isSysIdLetterOrDigit(b)) {
                return false;
            }
        }

        // closing bytes

        return Arrays.equals(
                content,
                PREFIX_OPENING_BYTES.length + PREFIX_SYS_ID_LENGTH,
                PREFIX_LENGTH,
                PREFIX_CLOSING_BYTES,
                0,
                PREFIX_CLOSING_BYTES.length);
    }

    private boolean isSysIdLetterOrDigit(byte b) {
        // Masking with 0xFF turns the signed byte into a value from 0 to 255, so any byte above
        // 127 falls outside all three ASCII ranges instead of comparing as negative.
        var v = b & 0xFF;
        return (v >= 'a' && v <= 'z') ||
                (v >= 'A' && v <= 'Z') ||
                (v >= '0' && v <= '9');
    }

}
