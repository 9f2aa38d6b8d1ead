/*
 * Immutable set of merge options: two flags fixed through from, plus an optional source row
 * estimate added by withSourceRowsEstimate, which returns a new instance and leaves the original
 * untouched.
 */
package com.lordeTia.mirrordb;

import java.util.Optional;

public class MergeConfig {
    private final boolean insertAllowed;
    private final boolean checkUpdatedValues;
    private final Long sourceRowsEstimate;

    private MergeConfig(boolean insertAllowed, boolean checkUpdatedValues, Long sourceRowsEstimate) {
        this.insertAllowed = insertAllowed;
        this.checkUpdatedValues = checkUpdatedValues;
        this.sourceRowsEstimate = sourceRowsEstimate;
    }

    public static MergeConfig from(boolean insertAllowed, boolean checkUpdatedValues) {
        return new MergeConfig(insertAllowed, checkUpdatedValues, null);
    }

    public MergeConfig withSourceRowsEstimate(Long sourceRowsEstimate) {
        return new MergeConfig(insertAllowed, checkUpdatedValues, sourceRowsEstimate);
    }

    public boolean isInsertAllowed() {
        return insertAllowed;
    }

    public boolean isCheckUpdatedValues() {
        return checkUpdatedValues;
    }

    /**
     * The null estimate that from() sets becomes an empty Optional, so callers never see null
     * here.
     */
    public Optional<Long> getSourceRowsEstimate() {
        return Optional.ofNullable(sourceRowsEstimate);
    }
}
