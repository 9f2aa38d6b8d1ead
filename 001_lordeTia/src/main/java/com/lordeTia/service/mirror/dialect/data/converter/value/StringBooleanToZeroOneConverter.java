package com.lordeTia.service.mirror.dialect.data.converter.value;

import org.springframework.stereotype.Component;

/**
 * Converts string (true/false) to 0/1.
 *
 * <p>Type: string (as a boolean value)
 *
 */
@Component
public class StringBooleanToZeroOneConverter implements ValueConverter<String> {

    @Override
    public String convertValue(String value) {

        // if value is already 0 or 1, just return it
        if ("0".equals(value) || "1".equals(value)) {
            // Any other input gives "1" only for "true" in any case, so null, "" and "yes" all
            // give "0".
            return value;
        }

        return Boolean.parseBoolean(value) ? "1" : "0";
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
