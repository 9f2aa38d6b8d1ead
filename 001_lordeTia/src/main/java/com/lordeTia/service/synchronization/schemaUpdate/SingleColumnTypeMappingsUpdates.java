/*
 * Immutable value that holds one column's id and name together with its type before and after a
 * change, and has no behaviour beyond its getters.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

public class SingleColumnTypeMappingsUpdates
{
    private final Long columnId;
    private final String columnName;
    private final String oldType;
    private final String newType;

    /**
     * No argument is checked, so any of the four values, including the id, may be null.
     */
    public SingleColumnTypeMappingsUpdates(final Long columnId,
                                           final String columnName,
                                           final String oldType,
                                           final String newType) {
        this.columnId = columnId;
        this.columnName = columnName;
        this.oldType = oldType;
        this.newType = newType;
    }

    public Long getColumnId() {
        return columnId;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getOldType() {
        return oldType;
    }

    public String getNewType() {
        return newType;
    }
}
