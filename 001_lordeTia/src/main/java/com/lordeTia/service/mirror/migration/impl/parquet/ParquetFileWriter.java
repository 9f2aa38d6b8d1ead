/*
 * Writes batches of RecordRow objects to a local Parquet file through an Avro-backed
 * ParquetWriter. The constructor calls init, which replaces any existing file and opens the
 * writer; writeRows wraps each row in one reused RecordRowAvroRecord that Avro reads by position;
 * close finishes the file. The methods that touch writer state are synchronized, and writerOpened
 * enforces the order: init only when closed, writeRows only when open.
 */
package com.lordeTia.service.mirror.migration.impl.parquet;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumnsImmutable;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.migration.FileWriter;
import com.lordeTia.service.mirror.migration.MigrationAction;
import com.lordeTia.service.mirror.migration.OutputStreamInitializer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.IndexedRecord;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.io.LocalOutputFile;
import org.springframework.util.Assert;

/**
 * writes avro records directly into the parquet formatted file
 */
public class ParquetFileWriter implements FileWriter {

    private final MirrorColumnsImmutable mirrorColumns;
    private final Schema schema;
    private ParquetWriter<RecordRowAvroRecord> writer;
    private final OutputStreamInitializer outputStreamInitializer;
    /**
     * True from a successful init until close; close resets it even when closing fails.
     */
    private boolean writerOpened;
    private final File file;

    private final ParquetDebugWriter parquetDebugWriter;

    public ParquetFileWriter(OutputStreamInitializer outputStreamInitializer,
                             MirrorColumnsImmutable mirrorColumns,
                             Schema schema,
                             ParquetDebugWriter parquetDebugWriter) {
        this.mirrorColumns = mirrorColumns;
        this.schema = schema;
        this.file = outputStreamInitializer.getFile();
        this.outputStreamInitializer = outputStreamInitializer;
        this.parquetDebugWriter = parquetDebugWriter;
        init();
    }

    @Override
    public synchronized void init() {
        // Assert.state throws IllegalStateException, so a second init without close fails instead
        // of replacing an open writer.
        Assert.state(!writerOpened, () -> "Intermediary file is already opened: " + file.getAbsolutePath());
        Path path = this.outputStreamInitializer.getFile().toPath();
        try {
            // Deleting first lets each open start a fresh file; parent directories are created
            // because they may not exist yet.
            Files.deleteIfExists(path);
            Files.createDirectories(path.getParent());
            writer = AvroParquetWriter
                    .<RecordRowAvroRecord>builder(new LocalOutputFile(path))
                    .withSchema(schema)
                    .withCompressionCodec(CompressionCodecName.SNAPPY)
                    .withRowGroupSize(128 * 1024 * 1024)
                    .withPageSize(1024 * 1024)
                    .build();
            // Set only after build succeeds, so a failed open leaves the writer marked closed.
            writerOpened = true;
            writeHeader();
        } catch (IOException e) {
            throw new LordeTiaException("Failed to initialize a file: " + path, e);
        }
    }

    @Override
    public File getFile() {
        return file;
    }

    private void writeRow(String sncTableName, RecordRowAvroRecord row, MigrationAction action) {
        // DELETE actions write nothing; the row is dropped without notice.
        if (action == MigrationAction.DELETE) {
            return;
        }
        try {
            writer.write(row);
        } catch (Exception e) {
            // Before rethrowing, the row is written column by column in memory so the log names
            // the failing field.
            parquetDebugWriter.debug(row, schema);
            throw new LordeTiaException(e);
        }
    }

    @Override
    public synchronized void writeRows(String sncTableName, List<RecordRow> rows, MigrationAction action) {
        assertOpened();
        // One wrapper serves the whole batch; setRow swaps in each row, which relies on write
        // reading all values before the next row replaces them.
        RecordRowAvroRecord recordRowAvroRecord = new RecordRowAvroRecord(mirrorColumns, schema);
        rows.forEach(row -> {
            recordRowAvroRecord.setRow(row);
            writeRow(sncTableName, recordRowAvroRecord, action);
        });
    }

    private void writeHeader() throws IOException {
    }

    @Override
    public synchronized boolean isOpened() {
        return writerOpened;
    }

    private synchronized void assertOpened() {
        Assert.state(writerOpened, () -> "Intermediary file is closed: " + file.getAbsolutePath());
    }

    @Override
    public synchronized void close() {
        try {
            // Closing the Parquet writer writes the file footer; without it the file cannot be
            // read.
            if (writerOpened) {
                writer.close();
            }
        } catch (IOException e) {
            throw new LordeTiaException(e);
        } finally {
            // Marking closed in finally makes a repeated close a no-op and lets init reopen, even
            // after a failed close.
            writerOpened = false;
        }
    }

    @Override
    public ImmutableList<String> getColumnNames() {
        return ImmutableList.copyOf(mirrorColumns.getColumnNames());
    }

    /**
     * Presents the current RecordRow as an Avro IndexedRecord: position i is the i-th mirror
     * column, and values are looked up by that column's name.
     */
    public static class RecordRowAvroRecord implements IndexedRecord {

        private RecordRow row;
        private final MirrorColumnsImmutable mirrorColumns;
        private final Schema schema;

        public RecordRowAvroRecord(MirrorColumnsImmutable mirrorColumns, Schema schema) {
            this.mirrorColumns = mirrorColumns;
            this.schema = schema;
        }

        public void setRow(RecordRow row) {
            this.row = row;
        }

        /**
         * Null is rejected only when the field's schema is not nullable; other values go onto the
         * current row, so setRow must come first.
         */
        private void put(String name, Object value) {
            if (!schema.getField(name).schema().isNullable() && value == null) {
                throw new IllegalArgumentException("Field '" + name + "' is not nullable");
            }
            this.row.addColumn(name, value);
        }

        @Override
        public void put(int i, Object v) {
            // Indexes past the last column, and null column entries, are ignored.
            if (i < mirrorColumns.size()) {
                MirrorColumn mirrorColumn = mirrorColumns.get(i);
                if (mirrorColumn != null) {
                    put(mirrorColumn.getName(), v);
                }
            }
        }

        @Override
        public Object get(int i) {
            // Indexes past the last column read as null.
            if (i >= mirrorColumns.size()) {
                return null;
            }
            MirrorColumn mirrorColumn = mirrorColumns.get(i);
            return getValueToWrite(row, mirrorColumn);
        }

        @Override
        public Schema getSchema() {
            return schema;
        }

        public MirrorColumnsImmutable getMirrorColumns() {
            return mirrorColumns;
        }

        private Object getValueToWrite(RecordRow row, MirrorColumn column) {
            Object value = null;
            // A null column or one missing from the row yields null; otherwise the raw value is
            // returned unconverted.
            if (column != null && row.containsColumn(column.getName())) {
                value = row.getRawValue(column.getName());
            }
            return value;
        }
    }
}
