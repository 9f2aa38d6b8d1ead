package com.lordeTia.mirrordb;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.lordeTia.dto.MirrorColumnsImmutable;

import java.util.List;
import java.util.Map;

/**
 * Pairs the mirror columns the copy_into query selects with the column order of the file in the
 * intermediary storage, so a column's position in the file can be looked up by name.
 */
public class CopyIntoColumns {

    /**
     * These are columns the copy_into query will have in the "to" part (selects from a file) = in the select ..., column, select after from.
     */
    private final List<String> columnNames;


    /**
     * Ordered file columns - ordered as they are in the file in the intermediary storage
     */
    private final ImmutableList<String> orderedFileColumns;


    /**
     * Map to get index of a column in the file - sometimes needed.
     *
     */
    private final Map<String, Integer> fileColumnIdx;


    public CopyIntoColumns(MirrorColumnsImmutable mirrorColumns, ImmutableList<String> orderedFileColumns) {
        this.columnNames = mirrorColumns.getColumnNames();
        this.fileColumnIdx = Maps.newHashMapWithExpectedSize(orderedFileColumns.size());

        // If a file column name repeats, the last position wins; e.g. [a, b] gives a=1, b=2.
        for(int i = 0; i < orderedFileColumns.size(); i++) {
            fileColumnIdx.put(orderedFileColumns.get(i), i + 1); // +1 because jdbc indexes are in 1 .. n
        }
        this.orderedFileColumns = orderedFileColumns;

    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public ImmutableList<String> getOrderedFileColumns() {
        return orderedFileColumns;
    }

    /**
     * Returns null when the column is not in the file, otherwise its 1-based position.
     */
    public Integer getIdxInFile(String columnName) {
        return fileColumnIdx.get(columnName);
    }


}
