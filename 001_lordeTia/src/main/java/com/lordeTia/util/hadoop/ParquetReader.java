package com.lordeTia.util.hadoop;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.io.LocalInputFile;

/**
 * Reads Parquet files written by the mirror (intermediary files).
 */
public class ParquetReader {

    /**
     * The number of rows the file holds, taken from its footer (the row groups' counts), without
     * reading the data.
     */
    public long countRows(Path file) {
        try (ParquetFileReader reader = ParquetFileReader.open(new LocalInputFile(file))) {
            return reader.getRecordCount();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read the row count of Parquet file " + file, e);
        }
    }
}
