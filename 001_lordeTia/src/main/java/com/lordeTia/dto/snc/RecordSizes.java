/*
 * Immutable triple of a column name, its declared length and the longest string seen for it;
 * either length can be null, such as when no column definition matched.
 */
package com.lordeTia.dto.snc;

public class RecordSizes {

    private final String columnName;
    private final Integer columnLength;
    private final Integer maxDataLength;

    public RecordSizes(String columnName, Integer columnLength, Integer maxDataLength) {
        this.columnName = columnName;
        this.columnLength = columnLength;
        this.maxDataLength = maxDataLength;
    }

    public String getColumnName() {
        return columnName;
    }

    public Integer getColumnLength() {
        return columnLength;
    }

    public Integer getMaxDataLength() {
        return maxDataLength;
    }
}
