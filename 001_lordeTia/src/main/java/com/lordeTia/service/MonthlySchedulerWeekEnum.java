/*
 * Lists the weeks of a month a monthly schedule can target, each with a message key, a cron
 * day-of-week suffix and a display label set from outside.
 */
package com.lordeTia.service;

import com.lordeTia.dao.filter.LocalizedEnum;

public enum MonthlySchedulerWeekEnum implements LocalizedEnum {
    FIRST("application.schedulerForm.incrementalSchedulerForm.monthlySchedulerWeek.firstWeek","#1"),
    SECOND("application.schedulerForm.incrementalSchedulerForm.monthlySchedulerWeek.secondWeek","#2"),
    THIRD("application.schedulerForm.incrementalSchedulerForm.monthlySchedulerWeek.thirdWeek","#3"),
    FOURTH("application.schedulerForm.incrementalSchedulerForm.monthlySchedulerWeek.fourthWeek","#4"),
    FIFTH("application.schedulerForm.incrementalSchedulerForm.monthlySchedulerWeek.fifthWeek","#5"),
    LAST("application.schedulerForm.incrementalSchedulerForm.monthlySchedulerWeek.lastWeek","L");

    private final String rbKey;
    /**
     * Suffix in the cron "#n" and "L" day-of-week forms: appended to a day number, "#2" picks the
     * second such weekday of the month and "L" the last one.
     */
    private final String cronValue;
    /**
     * Shared mutable state on a single enum instance: a label set by one caller replaces the value
     * every other caller reads.
     */
    private String displayValue;

    MonthlySchedulerWeekEnum(String rbKey, String cronValue) {
        this.rbKey = rbKey;
        this.cronValue = cronValue;
    }

    public String getRbKey() {
        return rbKey;
    }

    public String getCronValue() {
        return cronValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public String getEnumName() {
        return this.name();
    }
}
