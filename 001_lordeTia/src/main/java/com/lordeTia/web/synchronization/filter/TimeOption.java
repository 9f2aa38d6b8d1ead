/*
 * Preset time ranges offered when filtering synchronizations, each holding only a message key for
 * its label; no date or time arithmetic is done here.
 */
package com.lordeTia.web.synchronization.filter;

/**
 * Convenient values for Period of synchronization to filter
 *
 */
public enum TimeOption {

    TODAY("application.syncFilterForm.timeOption.today"),

    YESTERDAY("application.syncFilterForm.timeOption.yesterday"),

    TOMORROW("application.syncFilterForm.timeOption.tomorrow"),

    THIS_WEEK("application.syncFilterForm.timeOption.thisWeek"),

    LAST_WEEK("application.syncFilterForm.timeOption.lastWeek"),

    LAST_MONTH("application.syncFilterForm.timeOption.lastMonth"),

    THIS_MONTH("application.syncFilterForm.timeOption.thisMonth"),

    THREE_MONTHS("application.syncFilterForm.timeOption.threeMonths"),

    LAST_HOUR("application.syncFilterForm.timeOption.hour"),

    LAST_TWO_HOURS("application.syncFilterForm.timeOption.TwoHours"),

    LAST_FIFTEEN_MINUTE("application.syncFilterForm.timeOption.fifteenMinute"),

    LAST_THIRTY_MINUTE("application.syncFilterForm.timeOption.thirtyMinute"),

    LAST_MINUTE("application.syncFilterForm.timeOption.lastMinute"),
    ;

    private final String labelKey;

    TimeOption(String labelKey) {
        this.labelKey = labelKey;
    }

    /**
     * Returns the constant name, for example "LAST_TWO_HOURS", which TimeOption.valueOf turns back
     * into the constant; the label key is a separate value and cannot be used for that lookup.
     */
    public String getCode() {
        return name();
    }

    public String getLabelKey() {
        return labelKey;
    }

}
