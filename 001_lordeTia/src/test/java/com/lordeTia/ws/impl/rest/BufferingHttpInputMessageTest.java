/*
 * Checks that BufferingHttpInputMessage keeps a response body once read. getBodyAsString returns
 * the same text twice, even though the wrapped message throws once its stream has been closed.
 */
package com.lordeTia.ws.impl.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;

class BufferingHttpInputMessageTest {

    @Test
    void bodyCanBeReadAgainAfterTheResponseStreamIsClosed() throws Exception {
        // a response whose stream, once read and closed, cannot be asked for again
        HttpInputMessage response = new HttpInputMessage() {
            // Set by close on the returned stream; after that getBody throws, as a consumed
            // network response would.
            private boolean closed;

            public InputStream getBody() throws IOException {
                if (closed) {
                    throw new IOException("Attempted read on closed stream.");
                }
                return new ByteArrayInputStream("{\"result\":[]}".getBytes(StandardCharsets.UTF_8)) {
                    public void close() {
                        closed = true;
                    }
                };
            }

            public HttpHeaders getHeaders() {
                return new HttpHeaders();
            }
        };
        // The wrapper is built over the one-shot response; every read of the body goes through the
        // wrapper.
        BufferingHttpInputMessage message = new BufferingHttpInputMessage(response);

        assertEquals("{\"result\":[]}", message.getBodyAsString());
        // The second call must be served from the buffered copy; reaching the closed response's
        // getBody again would throw IOException.
        assertEquals("{\"result\":[]}", message.getBodyAsString());
    }
}
