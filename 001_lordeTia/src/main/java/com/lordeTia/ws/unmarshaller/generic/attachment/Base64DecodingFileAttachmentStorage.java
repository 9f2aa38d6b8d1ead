/*
 * Decorates another AttachmentStorage by Base64-decoding each chunk before delegating with the
 * same sysId and position. The byte form decodes the whole array at once and logs the decoded
 * bytes. The stream form wraps the input in a decoding stream, so decoding happens only as the
 * delegate reads.
 */
package com.lordeTia.ws.unmarshaller.generic.attachment;

import com.lordeTia.service.mirror.attachment.logger.AttachmentLogger;

import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64InputStream;

public class Base64DecodingFileAttachmentStorage implements AttachmentStorage {

    private final AttachmentStorage attachmentStorage;

    private final AttachmentLogger attachmentLogger;

    public Base64DecodingFileAttachmentStorage(final AttachmentStorage attachmentStorage,
                                               final AttachmentLogger attachmentLogger) {
        this.attachmentStorage = attachmentStorage;
        this.attachmentLogger = attachmentLogger;
    }

    @Override
    public String store(final String sysId, final byte[] value, final int position) {
        // Commons-codec skips characters outside the Base64 alphabet, such as line breaks, rather
        // than rejecting them.
        byte[] decodedValue = Base64.decodeBase64(value);
        attachmentLogger.decodedBase64(sysId, position, decodedValue);

        return attachmentStorage.store(sysId, decodedValue, position);
    }

    @Override
    public String store(final String sysId, final InputStream inputStream, final int position) {
        // Nothing is logged on this path because the decoded bytes exist only while the delegate
        // reads the wrapper.
        return attachmentStorage.store(sysId, new Base64InputStream(inputStream), position);
    }

}
