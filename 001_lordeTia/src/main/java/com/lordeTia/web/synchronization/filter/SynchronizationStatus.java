/*
 * Filter choices for synchronization status, each pairing a message key with the ActivityLogStatus
 * values it stands for. Three choices map one-to-one, FINISHED widens to all three outcome
 * statuses, and NEW, SCHEDULED and RUNNING carry no log statuses. getCode and getEnumName both
 * return the constant name, while getRbKey and getLabelKey both return the message key.
 */
package com.lordeTia.web.synchronization.filter;

import com.lordeTia.dao.filter.LocalizedEnum;
import com.lordeTia.domain.activity.ActivityLogStatus;

/**
 * Synchronization statuses in filter
 *
 */
public enum  SynchronizationStatus implements LocalizedEnum {

    SUCCESSFUL("application.syncFilterForm.activityLogStatus.successful", new ActivityLogStatus[]{ActivityLogStatus.SUCCESSFUL}),

    WARNING("application.syncFilterForm.activityLogStatus.warning", new ActivityLogStatus[]{ActivityLogStatus.WARNING}),

    FAILED("application.syncFilterForm.activityLogStatus.failed", new ActivityLogStatus[]{ActivityLogStatus.FAILED}),

    /**
     * NEW, SCHEDULED and RUNNING pass null, so getActivityLogStatuses returns null for them rather
     * than an empty array, and callers must check before iterating.
     */
    NEW("application.syncFilterForm.activityLogStatus.new", null),

    SCHEDULED("application.syncFilterForm.activityLogStatus.scheduled", null),

    RUNNING("application.syncFilterForm.activityLogStatus.running", null),

    /**
     * Selecting FINISHED matches a log in any of the three outcome states; for example, a WARNING
     * log matches both the WARNING and the FINISHED choice.
     */
    FINISHED("application.syncFilterForm.activityLogStatus.finished", new ActivityLogStatus[]{
            ActivityLogStatus.SUCCESSFUL,
            ActivityLogStatus.WARNING,
            ActivityLogStatus.FAILED
    });

    private final String labelKey;

    private final ActivityLogStatus[] activityLogStatuses;

    /**
     * Not final and set after construction, and each constant is a single shared instance, so the
     * last value passed to setDisplayValue is what every reader of that constant sees.
     */
    private String displayValue;

    /**
     * Holds only the three single-outcome choices, and getHistoryValues hands out this same array
     * on each call.
     */
    private static final SynchronizationStatus[] STATUSES = new SynchronizationStatus[]{
            SUCCESSFUL, WARNING, FAILED
    };


    SynchronizationStatus(String labelKey, ActivityLogStatus[] activityLogStatuses) {
        this.labelKey = labelKey;
        this.activityLogStatuses = activityLogStatuses;
    }

    public String getCode() {
        return name();
    }

    public String getLabelKey() {
        return labelKey;
    }

    @Override
    public String getRbKey() {
        return labelKey;
    }

    @Override
    public String getDisplayValue() {
        return displayValue;
    }

    @Override
    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public ActivityLogStatus[] getActivityLogStatuses() {
        return activityLogStatuses;
    }

    public static SynchronizationStatus[] getHistoryValues() {
        return STATUSES;
    }

    @Override
    public String getEnumName() {
        return name();
    }

}
