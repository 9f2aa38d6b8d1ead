/*
 * A Parquet OutputFile that keeps written bytes in one in-memory buffer instead of a file, so a
 * writer can run just to see whether values encode.
 */
package com.lordeTia.service.mirror.migration.impl.parquet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.PositionOutputStream;

public class InMemoryParquetOutputFile implements OutputFile {
    private final ByteArrayOutputStream baos = new ByteArrayOutputStream();

    @Override
    public PositionOutputStream create(long blockSizeHint) throws IOException {
        // The buffer is not cleared here, so a second stream appends after earlier bytes and its
        // positions continue from there.
        return new InMemoryPositionOutputStream(baos);
    }

    @Override
    public PositionOutputStream createOrOverwrite(long blockSizeHint) {
        // Clearing first makes positions start from zero again.
        baos.reset();
        return new InMemoryPositionOutputStream(baos);
    }

    @Override
    public boolean supportsBlockSize() {
        return false;
    }

    @Override
    public long defaultBlockSize() {
        return 0;
    }

    private static class InMemoryPositionOutputStream extends PositionOutputStream {
        private final ByteArrayOutputStream baos;

        InMemoryPositionOutputStream(ByteArrayOutputStream baos) {
            this.baos = baos;
        }

        /**
         * The position is the number of bytes buffered so far, which the Parquet writer uses for
         * offsets in the file.
         */
        @Override
        public long getPos() {
            return baos.size();
        }

        @Override
        public void write(int b) throws IOException {
            baos.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            baos.write(b, off, len);
        }
    }
}
