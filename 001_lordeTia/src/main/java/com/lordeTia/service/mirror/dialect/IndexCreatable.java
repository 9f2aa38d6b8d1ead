/*
 * Accumulates the reasons an index cannot be built on a mirrored table. Callers first register
 * problem columns through the two add methods. isCreatable and getReason then read that
 * accumulated state. getReason reports type problems before missing columns, joining the entries
 * within each group with "; ".
 */
package com.lordeTia.service.mirror.dialect;

import com.lordeTia.mirrordb.dto.ColumnFromDb;

import java.util.LinkedList;
import java.util.List;

/**
 * A class used to track if indexes can be created.
 * Determines if the DBMS supports indexes in the first place,
 * if any columns that cannot be indexed have been added
 * and if the columns actually exist in the mirrored table.
 */
public class IndexCreatable {

    private final boolean dbSupportsIndexes;
    private final List<ColumnFromDb> notCreatableColumns;
    private final List<String> notExistingColumns;

    public IndexCreatable(DbSupportsIndexes dbSupportsIndexes) {
        // Only YES enables support; NO, and also null, mean unsupported.
        this.dbSupportsIndexes = dbSupportsIndexes == DbSupportsIndexes.YES;
        this.notCreatableColumns = new LinkedList<>();
        this.notExistingColumns = new LinkedList<>();
    }

    /**
     * Defaults to assuming the database supports indexes.
     */
    public IndexCreatable() {
        this(DbSupportsIndexes.YES);
    }

    public void addNotCreatableColumn(ColumnFromDb columnFromDb){
        this.notCreatableColumns.add(columnFromDb);
    }

    public void addNotExistingColumn(String name) {
        this.notExistingColumns.add(name);
    }

    /**
     * True only when indexes are supported and no problem column has been recorded.
     */
    public boolean isCreatable() {
        return dbSupportsIndexes &&
               notCreatableColumns.isEmpty() &&
               notExistingColumns.isEmpty();
    }

    public String getReason() {
        // Lack of support short-circuits, so recorded column problems are not reported in that
        // case.
        if (!this.dbSupportsIndexes) {
            return "The database server does not support indexes.";
        }

        final StringBuilder reason = new StringBuilder();
        if (!notCreatableColumns.isEmpty()) {
            boolean isFirst = true;
            for (ColumnFromDb column : notCreatableColumns) {
                if (!isFirst) {
                    reason.append("; ");
                }
                reason.append("Database server does not allow indexes on ");
                // Example: a column whose type is VARCHAR and whose max length is 4000 yields
                // "Database server does not allow indexes on VARCHAR(4000) columns.".
                reason.append(column.getType()).append("(").append(column.getMaxLength()).append(") ");
                reason.append("columns.");
                isFirst = false;
            }
        }
        if (!notExistingColumns.isEmpty()) {
            boolean isFirst = true;
            for (String columnName : notExistingColumns) {
                if (!isFirst) {
                    reason.append("; ");
                }
                reason.append("Column '").append(columnName).append("' does not exist.");
                isFirst = false;
            }
        }
        // Returns an empty string when indexes are supported and no problems were recorded.
        return reason.toString();
    }

    public enum DbSupportsIndexes{
        YES,
        NO
    }
}
