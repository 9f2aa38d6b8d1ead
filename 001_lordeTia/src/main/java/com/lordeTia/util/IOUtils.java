package com.lordeTia.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The project's access point to the stream helpers of Commons IO (copy, copyLarge, write,
 * readLines, toString, closeQuietly …), with a close that throws no checked exception.
 */
public class IOUtils extends org.apache.commons.io.IOUtils {

    /**
     * Closes the stream (null is ignored); a failure comes as UncheckedIOException.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
