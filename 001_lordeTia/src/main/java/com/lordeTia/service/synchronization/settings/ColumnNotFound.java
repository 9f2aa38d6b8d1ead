/*
 * Reports a missing column by name and table, keeping both for callers that need more than the
 * message.
 */
package com.lordeTia.service.synchronization.settings;

/**
 * Unchecked: the column is not among the choices of the table.
 */
@SuppressWarnings("serial")
public class ColumnNotFound extends RuntimeException {

    private final String columnName;
    private final String tableName;

    public ColumnNotFound(String columnName, String tableName) {
        // With column state and table incident the message reads: Column 'state' not found in
        // table 'incident'.
        super("Column '" + columnName + "' not found in table '" + tableName + "'.");
        this.columnName = columnName;
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getTableName() {
        return tableName;
    }
}
