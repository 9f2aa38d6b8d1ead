package com.lordeTia.ws.impl.rest;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link OutputStream} that can capture the bytes written to it with {@link #write(byte[])}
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
        super.write(b);
        // Bytes reach the buffer only through this overload. write(int) and write(byte[], int,
        // int) go to the wrapped stream without being captured. Forwarding comes first, so bytes
        // whose forward write throws are not captured.
        captureOutputStream.write(b);
    }

    /**
     * @return all captured bytes
     */
    public byte[] toByteArray() {
        return captureOutputStream.toByteArray();
    }
}
