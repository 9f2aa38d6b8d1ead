/*
 * Holds the timestamp encoding for Parquet output, read from mirror.parquet.dateTimeFormat and
 * TIMESTAMP_MILLIS when the property is unset.
 */
package com.lordeTia.service.mirror.migration.impl.parquet;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ParquetConfig {

    @Value("${mirror.parquet.dateTimeFormat:TIMESTAMP_MILLIS}")
    private ParquetDateTimeFormat parquetDateTimeFormat;

    public ParquetDateTimeFormat getParquetDateTimeFormat() {
        return parquetDateTimeFormat;
    }
}
