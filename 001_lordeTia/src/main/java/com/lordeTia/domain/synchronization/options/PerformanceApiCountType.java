/*
 * Lists the ways a performance API can count records, with name and localization key, and resolves
 * SYSTEM or missing choices to a concrete type.
 */
package com.lordeTia.domain.synchronization.options;

public enum PerformanceApiCountType {
    SYSTEM,
    GLIDE_AGGREGATE,
    GLIDE_RECORD;

    private static final String LOCALIZATION_KEY_PREFIX = "application.domain.sync.option.performanceApiCountType.";

    /**
     * Both null and SYSTEM become GLIDE_AGGREGATE, so callers always get GLIDE_RECORD or
     * GLIDE_AGGREGATE back.
     */
    public static PerformanceApiCountType getValue(PerformanceApiCountType performanceApiCountType){
        if (performanceApiCountType == null || performanceApiCountType == SYSTEM) {
            return GLIDE_AGGREGATE;
        }
        return performanceApiCountType;
    }

    public String getName() {
        return this.name();
    }

    public String getLabelKey() {
        return LOCALIZATION_KEY_PREFIX + this.name();
    }
}
