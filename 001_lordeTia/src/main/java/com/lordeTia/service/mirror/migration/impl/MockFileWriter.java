/*
 * Stands in for a FileWriter without touching the disk. It tracks an opened flag and, when logRows
 * is set, logs the column names once and then each row's values.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.mirror.migration.FileWriter;
import com.lordeTia.service.mirror.migration.MigrationAction;
import com.lordeTia.util.StringUtilsExtension;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockFileWriter implements FileWriter {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final File file;
    private boolean writerOpened;
    private final boolean logRows;
    private boolean wroteHeader = false;
    private final MirrorColumns columns;

    @Override
    public File getFile() {
        return file;
    }

    public MockFileWriter(File file, MirrorColumns columns) {
        this(file, columns, false);
    }

    /**
     * Calls init, so a new instance already reports isOpened as true.
     */
    public MockFileWriter(File file, MirrorColumns columns, boolean logRows) {
        this.file = file;
        this.columns = columns;
        this.logRows = logRows;
        this.init();
    }

    /**
     * Clearing wroteHeader here means a reused writer logs the header again on its first row after
     * init.
     */
    @Override
    public void init() {
        this.writerOpened = true;
        this.wroteHeader = false;
    }

    /**
     * With logRows false this method does nothing.
     */
    private void writeRow(String sncTableName, RecordRow row, MigrationAction action) {
        if (logRows) {
            if (!wroteHeader) {
                wroteHeader = true;
                logger.info(StringUtilsExtension.join(columns.getColumnNames(), ", "));
            }
            logger.info("Row values: {}", row.getValues());
        }
    }

    @Override
    public void writeRows(String sncTableName, List<RecordRow> rows, MigrationAction action) {
        rows.forEach(row -> writeRow(sncTableName, row, action));
    }

    @Override
    public boolean isOpened() {
        return writerOpened;
    }

    /**
     * Only flips the flag; no file or stream is involved.
     */
    @Override
    public void close() {
        this.writerOpened = false;
    }

    public boolean isWriterOpened() {
        return writerOpened;
    }

    @Override
    public ImmutableList<String> getColumnNames() {
        // Returns a fresh immutable copy, so callers cannot modify the returned list.
        return ImmutableList.copyOf(this.columns.getColumnNames());
    }
}
