package com.lordeTia.util.lang;

import java.util.Optional;

/**
 * Object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * The first non-null value, or empty when all are null.
     */
    @SafeVarargs
    public static <T> Optional<T> firstNonNull(T... values) {
        if (values != null) {
            for (T value : values) {
                if (value != null) {
                    return Optional.of(value);
                }
            }
        }
        return Optional.empty();
    }
}
