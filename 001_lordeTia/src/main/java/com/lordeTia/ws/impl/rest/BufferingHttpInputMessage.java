package com.lordeTia.ws.impl.rest;

import com.lordeTia.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.lang.Nullable;
import org.springframework.util.StreamUtils;

/**
 * Wraps an {@link HttpInputMessage} and makes sure that the response is repeatable.
 * It does so by buffering the whole response byte array.
 */
public class BufferingHttpInputMessage implements HttpInputMessage {

    /**
     * Original response (when we first invoke the method its input stream is only readable once)
     */
    private final HttpInputMessage httpInputMessage;

    /**
     * Buffered response body
     */
    @Nullable
    private byte[] body;

    /**
     * Constructor
     *
     * @param httpInputMessage original response (when we first invoke the method its input
     *                         stream is only readable once)
     */
    public BufferingHttpInputMessage(HttpInputMessage httpInputMessage) {
        this.httpInputMessage = httpInputMessage;
    }

    @Override
    public HttpHeaders getHeaders() {
        return httpInputMessage.getHeaders();
    }

    @Override
    public InputStream getBody() throws IOException {
        // The first time this method is invoked convert its input stream to a byte array.
        // Any consequent invocations use this byte array.
        if (body == null) {
            try (InputStream bodyInputStream = httpInputMessage.getBody()) {
                body = StreamUtils.copyToByteArray(bodyInputStream);
            }
        }

        // Each call returns a fresh stream over the same bytes, so the body can be read any number
        // of times. The whole body is held in memory.
        return new ByteArrayInputStream(body);
    }

    /**
     * @return response as string
     * @throws IOException an I/O error
     */
    public String getBodyAsString() throws IOException {
        // Always decoded as UTF-8, whatever charset the headers declare.
        return IOUtils.toString(getBody(), StandardCharsets.UTF_8);
    }

}
