/*
 * Immutable value holding a column name, its sys_id and a ColumnIdentifier built once from the
 * sys_id and an optional prefix. compareTo orders by name only, with null names first. equals and
 * hashCode use all three fields, so two instances with the same name compare as 0 even when their
 * sys_ids or prefixes differ.
 */
package com.lordeTia.dto.snc;

import java.util.Comparator;
import java.util.Objects;

public class TableColumnNameAndSysId implements Comparable<TableColumnNameAndSysId>, SysIdAware {

    private final String columnName;
    private final String sysId;
    private final ColumnIdentifier columnIdentifier;

    public TableColumnNameAndSysId(String columnName, String sysId) {
        // Passes a null prefix, so the stored identifier is built from the sys_id alone with a
        // null prefix.
        this(columnName, sysId, null);
    }
    public TableColumnNameAndSysId(String columnName, String sysId, String prefix) {
        this.columnName = columnName;
        this.sysId = sysId;
        this.columnIdentifier = new ColumnIdentifier(sysId, prefix);
    }

    public String getColumnName() {
        return columnName;
    }

    public String getName() {
        return columnName;
    }

    @Override
    public String getSysId() {
        return sysId;
    }

    /**
     * @return new ColumnIdentifier(sysId)
     */
    public ColumnIdentifier getSysIdIdentifier() {
        // Builds a new prefix-less identifier on each call, unlike getColumnIdentifier, which
        // returns the one fixed at construction.
        return new ColumnIdentifier(sysId);
    }

    public ColumnIdentifier getColumnIdentifier() {
        return columnIdentifier;
    }

    /**
     * Compares by name (columnName field)
     */
    @Override
    public int compareTo(final TableColumnNameAndSysId o) {
        // A null argument is treated as a null name, so comparing name "a" with null gives a
        // positive result and two null names give 0.
        return Comparator.nullsFirst(String::compareTo).compare(columnName, o == null ? null : o.getColumnName());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final TableColumnNameAndSysId that = (TableColumnNameAndSysId) o;
        if (!Objects.equals(columnName, that.columnName)) {
            return false;
        }
        if (!Objects.equals(sysId, that.sysId)) {
            return false;
        }
        return Objects.equals(columnIdentifier, that.columnIdentifier);
    }

    @Override
    public int hashCode() {
        // Folds the three fields with multiplier 31, treating null as 0, so equal objects share a
        // hash.
        int result = columnName != null ? columnName.hashCode() : 0;
        result = 31 * result + (sysId != null ? sysId.hashCode() : 0);
        result = 31 * result + (columnIdentifier != null ? columnIdentifier.hashCode() : 0);
        return result;
    }
}
