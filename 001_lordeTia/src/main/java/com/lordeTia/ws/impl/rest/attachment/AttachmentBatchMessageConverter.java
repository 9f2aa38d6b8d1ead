/*
 * Spring HTTP message converter that reads a JSON response body into an AttachmentRecordList by
 * passing the stream to AttachmentBatchRecordListJsonDeserializer. The parent is given only
 * APPLICATION_JSON as its media type.
 */
package com.lordeTia.ws.impl.rest.attachment;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.snc.AttachmentRecordList;
import com.lordeTia.util.IOUtils;
import com.lordeTia.ws.unmarshaller.NoopReadingHttpMessageConverter;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.stereotype.Component;

@Component
public class AttachmentBatchMessageConverter extends NoopReadingHttpMessageConverter<AttachmentRecordList> {

    private static final ImmutableList<MediaType> MEDIA_TYPES = ImmutableList.of(MediaType.APPLICATION_JSON);

    private final AttachmentBatchRecordListJsonDeserializer deserializer;

    private AttachmentBatchMessageConverter(AttachmentBatchRecordListJsonDeserializer deserializer) {
        super(MEDIA_TYPES);
        this.deserializer = deserializer;
    }

    /**
     * inputStream starts as null so that the finally block can run even when getBody fails. The
     * stream is then closed quietly whether deserialization succeeds or throws.
     */
    @Override
    public AttachmentRecordList read(Class<? extends AttachmentRecordList> clazz, HttpInputMessage inputMessage) throws IOException, HttpMessageNotReadableException {
        InputStream inputStream = null;

        try {
            inputStream = inputMessage.getBody();
            return deserializer.deserialize(inputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }
}
