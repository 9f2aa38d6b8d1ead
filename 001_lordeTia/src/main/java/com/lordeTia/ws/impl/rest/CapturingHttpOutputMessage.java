package com.lordeTia.ws.impl.rest;

import java.io.IOException;
import java.io.OutputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpOutputMessage;

/**
 * Wraps {@link HttpOutputMessage} in order to capture its content.
 */
public class CapturingHttpOutputMessage implements HttpOutputMessage {

    /**
     * An output stream that can capture data
     */
    CapturingOutputStream capturingOutputStream;

    /**
     * The actual message that we are wrapping
     */
    private final HttpOutputMessage httpOutputMessage;

    /**
     * Constructor
     *
     * @param httpOutputMessage The actual message that we are wrapping
     */
    public CapturingHttpOutputMessage(HttpOutputMessage httpOutputMessage) {
        this.httpOutputMessage = httpOutputMessage;
    }

    @Override
    public OutputStream getBody() throws IOException {
        // Created once, so repeated getBody() calls return the same stream and all writes collect
        // in one capture buffer.
        if (capturingOutputStream == null) {
            // create a capturing output stream
            capturingOutputStream = new CapturingOutputStream(httpOutputMessage.getBody());
        }
        return capturingOutputStream;
    }

    @Override
    public HttpHeaders getHeaders() {
        return httpOutputMessage.getHeaders();
    }

    /**
     * @return an array of captured bytes
     */
    public byte[] toByteArray() {
        if (capturingOutputStream == null) {
            // When getBody() was never called, nothing was written. The result is an empty array,
            // not null.
            return new byte[0];
        } else {
            return capturingOutputStream.toByteArray();
        }
    }
}
