/*
 * Declares a closeable writer that puts batches of record rows for a named table into one file,
 * each batch tagged upsert or delete.
 */
package com.lordeTia.service.mirror.migration;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.snc.RecordRow;

import java.io.Closeable;
import java.io.File;
import java.util.List;

public interface FileWriter extends Closeable {

    enum ColumnOrder {
        SORTED,
        KEEP;
    }

    File getFile();

    void writeRows(String tableName, List<RecordRow> rows, MigrationAction action);

    void init();

    boolean isOpened();

    ImmutableList<String> getColumnNames();
}
