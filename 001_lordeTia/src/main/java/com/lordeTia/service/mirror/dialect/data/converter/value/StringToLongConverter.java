package com.lordeTia.service.mirror.dialect.data.converter.value;

import org.springframework.stereotype.Component;

/**
 * Converts string value to Long.
 *
 * <p>Type: string (as a Long value)
 *
 */
@Component
public class StringToLongConverter implements ValueConverter<Long> {

    @Override
    public Long convertValue(String value) {
        // Null and "" give null. Non-numeric text, or text beyond the long range, throws
        // NumberFormatException.
        return value == null || value.isEmpty() ? null : Long.parseLong(value);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
