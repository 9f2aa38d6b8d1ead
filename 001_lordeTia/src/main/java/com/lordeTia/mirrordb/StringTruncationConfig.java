/*
 * Holds the string truncation settings for an upsert: a three-way status plus per-column size
 * limits keyed by column name. ColumnSizeLimits keeps one map per unit (characters, bytes, byte
 * pairs) and precomputes the union of their keys, so membership checks need a single set lookup. A
 * column may appear in more than one map, and each getter returns an empty Optional when that unit
 * has no limit for the column.
 */
package com.lordeTia.mirrordb;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Optional;

public class StringTruncationConfig {
    private final TruncationStatus truncationStatus;
    private final ColumnSizeLimits columnsWithTruncationEnabled;

    public StringTruncationConfig(TruncationStatus truncationStatus, ColumnSizeLimits columnsWithTruncationEnabled) {
        this.truncationStatus = truncationStatus;
        this.columnsWithTruncationEnabled = columnsWithTruncationEnabled;
    }

    /**
     * Returns the enum rather than a boolean, so callers must compare against ENABLED,
     * ENABLED_ONLY_FOR_HARD_LIMITED_COLUMNS or DISABLED.
     */
    public TruncationStatus isEnabled() {
        return truncationStatus;
    }

    public ColumnSizeLimits getColumnsWithTruncationEnabled() {
        return columnsWithTruncationEnabled;
    }

    public static final class ColumnSizeLimits {
        private final ImmutableMap<String, Integer> charLimits;
        private final ImmutableMap<String, Integer> byteLimits;
        private final ImmutableMap<String, Integer> bytePairLimits;
        private final ImmutableSet<String> limitedColumns;

        public ColumnSizeLimits() {
            // No limits in any unit, so isLimited is false for every column and
            // hasSizeLimitedColumns is false.
            this(ImmutableMap.of(), ImmutableMap.of(), ImmutableMap.of());
        }

        public ColumnSizeLimits(ImmutableMap<String, Integer> charLimits, ImmutableMap<String, Integer> byteLimits, ImmutableMap<String, Integer> bytePairLimits) {
            this.charLimits = charLimits;
            this.byteLimits = byteLimits;
            this.bytePairLimits = bytePairLimits;

            // The expected size is an upper bound; a key present in two maps is added twice but
            // stored once, e.g. map sizes 2, 1 and 0 sharing one key give a set of 2.
            var limitedColumnsBuilder = ImmutableSet.<String>builderWithExpectedSize(charLimits.size() + byteLimits.size() + bytePairLimits.size());
            limitedColumnsBuilder.addAll(charLimits.keySet());
            limitedColumnsBuilder.addAll(byteLimits.keySet());
            limitedColumnsBuilder.addAll(bytePairLimits.keySet());
            limitedColumns = limitedColumnsBuilder.build();
        }

        public boolean isLimited(String columnName) {
            return limitedColumns.contains(columnName);
        }

        public boolean hasSizeLimitedColumns() {
            return !limitedColumns.isEmpty();
        }

        public Optional<Integer> getMaxLengthInCharacters(String columnName) {
            // An absent column makes get return null, which becomes Optional.empty.
            return Optional.ofNullable(charLimits.get(columnName));
        }

        public Optional<Integer> getMaxLengthInBytes(String columnName) {
            return Optional.ofNullable(byteLimits.get(columnName));
        }

        public Optional<Integer> getMaxLengthInBytePairs(String columnName) {
            return Optional.ofNullable(bytePairLimits.get(columnName));
        }
    }
}
