/*
 * Lists the rules a monthly schedule can follow (first day, last day, a day of the month, or a
 * weekday), each with a message key and a display label set from outside.
 */
package com.lordeTia.service;

import com.lordeTia.dao.filter.LocalizedEnum;

public enum MonthlySchedulerRulesEnum implements LocalizedEnum {
    FIRST_DAY("application.schedulerForm.incrementalSchedulerForm.monthlySchedulerRules.firstDay"),
    LAST_DAY("application.schedulerForm.incrementalSchedulerForm.monthlySchedulerRules.lastDay"),
    DAY_OF_MONTH("application.schedulerForm.incrementalSchedulerForm.monthlySchedulerRules.dayOfMonth"),
    DAY_OF_WEEK("application.schedulerForm.incrementalSchedulerForm.monthlySchedulerRules.dayOfWeek");

    private final String rbKey;
    /**
     * Enum constants are single shared instances, so a label set here is seen by every caller
     * until it is overwritten.
     */
    private String displayValue;

    MonthlySchedulerRulesEnum(String rbKey) {
        this.rbKey = rbKey;
    }

    public String getRbKey() {
        return rbKey;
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
