package com.lordeTia.service.mirror.dialect.data.converter.value;

import org.springframework.stereotype.Component;

/**
 * Converts string value to boolean.
 *
 * <p>Type: string (as a boolean value)
 *
 */
@Component
public class StringToBooleanConverter implements ValueConverter<Boolean> {

    @Override
    public Boolean convertValue(String value) {
        // Never returns null. Null, "" and "0" give false; only "1" or "true" in any case give
        // true.
        return value != null && (value.equals("1") || Boolean.parseBoolean(value));
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
