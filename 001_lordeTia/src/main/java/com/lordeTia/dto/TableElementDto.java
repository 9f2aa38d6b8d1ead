/*
 * Table variant of the element data, adding a name and a display-value column to the fields
 * inherited from AbstractElementDto.
 */
package com.lordeTia.dto;

public class TableElementDto extends AbstractElementDto {

    private String name;
    private ColumnDto displayValueColumn;

    /**
     * Leaves both fields null until their setters run.
     */
    public TableElementDto() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ColumnDto getDisplayValueColumn() {
        return displayValueColumn;
    }

    public void setDisplayValueColumn(ColumnDto displayValueColumn) {
        this.displayValueColumn = displayValueColumn;
    }
}
