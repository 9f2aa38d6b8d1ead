/*
 * Immutable constraint name, built once from a prefix, one or two numeric ids and a suffix.
 */
package com.lordeTia.mirrordb.constraint.unique;

public class UniqueConstraintName {

    private final String name;

    public UniqueConstraintName(String prefix, String suffix, Long uniqueId) {
        this(prefix, suffix, uniqueId, null);
    }

    public UniqueConstraintName(String prefix, String suffix, Long uniqueId1, Long uniqueId2) {
        // For example, prefix "uq_", suffix "_c" and ids 12 and 7 give "uq_12_7_c", while a null
        // second id gives "uq_12_c". A null prefix or first id appears as the text null.
        this.name = prefix + uniqueId1 + (uniqueId2 != null ? "_" + uniqueId2 : "") + suffix;
    }

    public String get() {
        return name;
    }

    @Override
    public String toString() {
        return get();
    }
}
