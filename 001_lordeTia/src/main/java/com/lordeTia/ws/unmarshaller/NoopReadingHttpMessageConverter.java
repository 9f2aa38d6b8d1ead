package com.lordeTia.ws.unmarshaller;

import java.io.IOException;
import java.util.List;

import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotWritableException;

/**
 * A read-only message converter for the given media types: subclasses implement read, writing is
 * not supported. Any target class is accepted, so the converter is meant for a dedicated response
 * extractor that holds only this converter.
 */
public abstract class NoopReadingHttpMessageConverter<T> implements HttpMessageConverter<T> {

    private final List<MediaType> supportedMediaTypes;

    protected NoopReadingHttpMessageConverter(List<MediaType> supportedMediaTypes) {
        this.supportedMediaTypes = List.copyOf(supportedMediaTypes);
    }

    @Override
    public boolean canRead(Class<?> clazz, MediaType mediaType) {
        // A response without a content type is read as well.
        if (mediaType == null) {
            return true;
        }
        return supportedMediaTypes.stream().anyMatch(it -> it.includes(mediaType));
    }

    @Override
    public boolean canWrite(Class<?> clazz, MediaType mediaType) {
        return false;
    }

    @Override
    public List<MediaType> getSupportedMediaTypes() {
        return supportedMediaTypes;
    }

    @Override
    public void write(T t, MediaType contentType, HttpOutputMessage outputMessage) throws IOException, HttpMessageNotWritableException {
        throw new HttpMessageNotWritableException(getClass().getSimpleName() + " does not write messages.");
    }
}
