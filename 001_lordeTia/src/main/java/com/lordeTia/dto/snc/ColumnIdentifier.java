/*
 * Equality and hashing use both the sys_id and the prefix, so the same column under two prefixes
 * gives two distinct keys. The prefix starts as the empty string, and null arguments to the
 * constructor and setter leave it unchanged, so it is always non-null.
 */
package com.lordeTia.dto.snc;

/**
 * Identifies a column by its sys_id and an optional table prefix, for example as a key in a map.
 */
public class ColumnIdentifier {

    private static final String DELIMITER = "_";

    private String tablePrefix = "";
    private String columnSysId;

    public ColumnIdentifier() {
    }

    public ColumnIdentifier(String columnSysId) {
        this.columnSysId = columnSysId;
    }

    /**
     * A null prefix keeps the empty default, so new ColumnIdentifier(id, null) equals new
     * ColumnIdentifier(id).
     */
    public ColumnIdentifier(String columnSysId, String prefix) {
        if (prefix != null) {
            this.tablePrefix = prefix;
        }

        this.columnSysId = columnSysId;
    }

    public String getTablePrefix() {
        return tablePrefix;
    }

    public String getColumnSysId() {
        return columnSysId;
    }

    /**
     * Returns string representation of the column in form of {@code [prefix]_[sysid]}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // An empty prefix adds no delimiter: prefix "inc" with sys_id "abc" gives "inc_abc", while
        // no prefix gives just "abc"; a null sys_id appends "null".
        if (tablePrefix != null && !"".equals(tablePrefix)) {
            sb.append(tablePrefix).append(DELIMITER);
        }

        sb.append(columnSysId);
        return sb.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the usual 31-multiplier combination over the same two fields that equals compares,
        // so equal identifiers hash alike.
        result = prime * result + ((columnSysId == null) ? 0 : columnSysId.hashCode());
        result = prime * result + ((tablePrefix == null) ? 0 : tablePrefix.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class comparison means a subclass instance never equals a plain
        // ColumnIdentifier.
        if (getClass() != obj.getClass())
            return false;
        ColumnIdentifier other = (ColumnIdentifier) obj;
        if (columnSysId == null) {
            if (other.columnSysId != null)
                return false;
        }
        else if (!columnSysId.equals(other.columnSysId))
            return false;
        if (tablePrefix == null) {
            if (other.tablePrefix != null)
                return false;
        }
        else if (!tablePrefix.equals(other.tablePrefix))
            return false;
        return true;
    }

    /**
     * Ignoring null keeps the prefix non-null, so findByPrefix, which treats null as empty,
     * matches such identifiers.
     */
    public void setTablePrefix(String tablePrefix) {
        if (tablePrefix != null) {
            this.tablePrefix = tablePrefix;
        }
    }

    public void setColumnSysId(String columnSysId) {
        this.columnSysId = columnSysId;
    }
}
