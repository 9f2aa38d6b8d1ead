/*
 * Converts between the two API format constants and the domain DataFormat values in both
 * directions. Each method compares by identity and returns null for a null argument or any value
 * it does not list.
 */
package com.lordeTia.web.api.dto;

import com.lordeTia.domain.snow.DataFormat;

public enum  DataFormatDto {
    CSV, PARQUET;

    public static DataFormat toDataFormat(DataFormatDto dataFormatDto){
        if (dataFormatDto == CSV ){
            return DataFormat.CSV_FILES;
        } else if (dataFormatDto == PARQUET){
            return DataFormat.PARQUET_FILES;
        }

        return null;
    }

    public static DataFormatDto from(DataFormat dataFormat){
        if (dataFormat == DataFormat.CSV_FILES){
            return CSV;
        } else if (dataFormat == DataFormat.PARQUET_FILES){
            return PARQUET;
        }

        return null;
    }
}
