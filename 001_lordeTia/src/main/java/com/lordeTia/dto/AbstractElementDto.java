/*
 * Holds a mutable ColumnList of column descriptions for an element.
 */
package com.lordeTia.dto;

public class AbstractElementDto {
    private ColumnList columns;

    public ColumnList getColumns() {
        return columns;
    }

    public void setColumns(ColumnList columns) {
        this.columns = columns;
    }

}
