package com.lordeTia.ws.impl.rest;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link OutputStream} that can capture the bytes written to it
 */
public class CapturingOutputStream extends FilterOutputStream {

    /**
     * A stream that we use as a buffer
     */
    private final ByteArrayOutputStream captureOutputStream = new ByteArrayOutputStream();

    /**
     * Constructor
     *
     * @param proxy a stream that we wrap
     */
    public CapturingOutputStream(OutputStream proxy) {
        super(proxy);
    }

    @Override
    public void write(byte[] b) throws IOException {
        // capture the written bytes
        out.write(b);
        // Every write overload forwards to the wrapped stream and then captures. Forwarding
        // comes first, so bytes whose forward write throws are not captured.
        captureOutputStream.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        captureOutputStream.write(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        captureOutputStream.write(b);
    }

    /**
     * @return all captured bytes
     */
    public byte[] toByteArray() {
        return captureOutputStream.toByteArray();
    }
}
