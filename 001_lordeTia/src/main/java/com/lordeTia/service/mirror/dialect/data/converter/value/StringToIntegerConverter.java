package com.lordeTia.service.mirror.dialect.data.converter.value;

import org.springframework.stereotype.Component;

/**
 * Converts string value to {@link java.lang.Integer}.
 *
 * <p>Type: string (as an integer value)
 *
 */
@Component
public class StringToIntegerConverter implements ValueConverter<Integer> {

    @Override
    public Integer convertValue(String value) {
        // "2147483648" is outside the int range and throws NumberFormatException, as does any
        // non-numeric text.
        return value == null || "".equals(value) ? null : Integer.valueOf(value);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
