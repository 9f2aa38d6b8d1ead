package com.lordeTia.util.lang;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class EnumUtils {

    private EnumUtils() {
    }

    /**
     * An empty code always maps to null. A null code maps to null only with
     * NULL_AND_EMPTY_TO_NULL; otherwise toUpperCase throws NPE. The code is upper-cased before
     * lookup, so "active" finds ACTIVE, and an unknown code throws IllegalArgumentException.
     */
    public static <T extends Enum<T>> T getUpperCaseEnumFromCode(Class<T> clazz, String code, EnumConfig enumConfig) {
        if ((enumConfig == EnumConfig.NULL_AND_EMPTY_TO_NULL && code == null) || "".equals(code)) {
            return null;
        }
        return Enum.valueOf(clazz, code.toUpperCase());
    }

    public enum EnumConfig {
        NULL_AND_EMPTY_TO_NULL
    }

    /**
     * Casts string passed as argument to enum.  In case enum is not present returns {@code Optional.empty()}.
     *
     * @param <T>   type of enum
     * @param clazz enum class
     * @param value string representation of enum
     * @return {@code Optional.of(enum)} if value present, otherwise {@code Optional.empty()}
     */
    public static <T extends Enum<T>> Optional<T> optionalValueOf(Class<T> clazz, String value) {
        // The lookup is case-sensitive. Catching Exception also turns a null value (NPE) into
        // empty.
        try {
            return Optional.of(Enum.valueOf(clazz, value));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Returns all enum entries.  Ignores enum entries given as parameters.
     *
     * @param <T>          type of enum
     * @param clazz        enum class
     * @param exclusions   entries to be ignored
     * @return list with all enums but the exclusions
     */
    @SafeVarargs
    public static <T extends Enum<T>> List<T> allWithout(Class<T> clazz, T... exclusions) {
        // Set.of throws on duplicate or null exclusions. The result keeps declaration order and
        // cannot be modified.
        Set<T> exclusionSet = Set.of(exclusions);
        return Arrays.stream(clazz.getEnumConstants())
                .filter(it -> !exclusionSet.contains(it))
                .toList();
    }
}
