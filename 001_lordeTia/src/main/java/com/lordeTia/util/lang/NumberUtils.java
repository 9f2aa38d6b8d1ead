package com.lordeTia.util.lang;

import java.util.Arrays;

/**
 * Number helpers that treat null as "no value".
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * The sum, where a null operand counts as 0; null only when both are null.
     */
    public static Long nullSafeLongAdd(Long a, Long b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a + b;
    }

    /**
     * The smaller value, where a null operand is ignored; null only when both are null.
     */
    public static Integer nullSafeMin(Integer a, Integer b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return Math.min(a, b);
    }

    public static Integer parseIntegerOrGetNull(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int parseIntegerOrGetZero(String value) {
        Integer parsed = parseIntegerOrGetNull(value);
        return parsed != null ? parsed : 0;
    }

    /**
     * The sum of JDBC batch update counts; negative codes (SUCCESS_NO_INFO, EXECUTE_FAILED) add
     * nothing.
     */
    public static int sumInts(int[] values) {
        return values == null ? 0 : Arrays.stream(values).filter(it -> it > 0).sum();
    }

    /**
     * The value clamped to [min, max].
     */
    public static <T extends Comparable<? super T>> T within(T value, T min, T max) {
        if (value.compareTo(min) < 0) {
            return min;
        }
        if (value.compareTo(max) > 0) {
            return max;
        }
        return value;
    }
}
