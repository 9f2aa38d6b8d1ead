/*
 * How timestamp columns go into Parquet: as millisecond timestamps or as strings.
 */
package com.lordeTia.service.mirror.migration.impl.parquet;

public enum ParquetDateTimeFormat {
    TIMESTAMP_MILLIS,
    STRING;

    public static ParquetDateTimeFormat from(String parquetDateTimeFormat) {
        // Only the exact lowercase "string" matches; null and every other value fall back.
        if ("string".equals(parquetDateTimeFormat)) {
            return STRING;
        } else { // default
            return TIMESTAMP_MILLIS;
        }
    }
}
