package com.lordeTia.util.collections;

import java.util.Arrays;

/**
 * Array helpers.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * The elements of the first array followed by those of the second; a null array counts as empty.
     */
    public static char[] merge(char[] first, char[] second) {
        char[] a = first != null ? first : new char[0];
        char[] b = second != null ? second : new char[0];
        char[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
