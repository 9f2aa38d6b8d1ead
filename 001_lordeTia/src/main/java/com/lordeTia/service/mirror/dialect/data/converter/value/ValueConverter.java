package com.lordeTia.service.mirror.dialect.data.converter.value;

/**
 * Interface for value converters which will convert input {@link String} value to target data type of
 * specific column in MIRROR table.
 *
 */
public interface ValueConverter<T> {

    /**
     * Convert input value to a target data type of MIRROR table column.
     *
     * @param value An input value to convert.
     * @return The converted value.
     */
    T convertValue(String value);
}
