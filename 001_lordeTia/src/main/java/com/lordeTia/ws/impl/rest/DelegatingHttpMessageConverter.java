package com.lordeTia.ws.impl.rest;

import java.io.IOException;
import java.util.List;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

/**
 * A generic implementation of the {@link HttpMessageConverter} interface that
 * delegates logic to a {@link HttpMessageConverter} object that was passed to it.
 *
 * @param <T> the converted object type
 */
public class DelegatingHttpMessageConverter<T> implements HttpMessageConverter<T> {

    /**
     * The original {@link HttpMessageConverter} object that we are delegating our logic to
     */
    private final HttpMessageConverter<T> messageConverter;

    /**
     * Constructor
     *
     * @param delegatingTo the original {@link HttpMessageConverter} object
     */
    public DelegatingHttpMessageConverter(HttpMessageConverter<T> delegatingTo) {
        // Every method forwards unchanged to this delegate. Subclasses override only the calls
        // they wrap, as LoggingHttpMessageConverter does for read and write.
        this.messageConverter = delegatingTo;
    }

    @Override
    public boolean canRead(Class<?> aClass, MediaType mediaType) {
        return messageConverter.canRead(aClass, mediaType);
    }

    @Override
    public boolean canWrite(Class<?> aClass, MediaType mediaType) {
        return messageConverter.canWrite(aClass, mediaType);
    }

    @Override
    public List<MediaType> getSupportedMediaTypes() {
        return messageConverter.getSupportedMediaTypes();
    }

    @Override
    public T read(Class<? extends T> aClass, HttpInputMessage httpInputMessage) throws IOException, HttpMessageNotReadableException {
        // The message is passed on as is. A subclass that needs the body after this call must
        // buffer it first, because the stream may be readable only once.
        return messageConverter.read(aClass, httpInputMessage);
    }

    @Override
    public void write(T t, MediaType mediaType, HttpOutputMessage httpOutputMessage) throws IOException, HttpMessageNotWritableException {
        messageConverter.write(t, mediaType, httpOutputMessage);
    }
}
