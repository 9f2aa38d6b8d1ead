/*
 * Lists fixed relative date options for filter values. Each constant carries only a
 * resource-bundle key, and its display text is stored later through setDisplayValue. The constants
 * hold no dates or offsets, and the enum itself computes none.
 */
package com.lordeTia.dao.filter;

import com.google.common.collect.ImmutableList;

public enum ConditionTypeDateValue implements LocalizedEnum
{
    TODAY("application.syncFilterForm.timeOption.today"),
    YESTERDAY("application.syncFilterForm.timeOption.yesterday"),
    TOMORROW("application.syncFilterForm.timeOption.tomorrow"),
    LAST_MINUTE("application.syncFilterForm.timeOption.lastMinute"),
    LAST_FIFTEEN_MINUTES("application.syncFilterForm.timeOption.fifteenMinute"),
    LAST_THIRTY_MINUTES("application.syncFilterForm.timeOption.thirtyMinute"),
    LAST_HOUR("application.syncFilterForm.timeOption.hour"),
    LAST_TWO_HOURS("application.syncFilterForm.timeOption.TwoHours"),
    LAST_WEEK("application.syncFilterForm.timeOption.lastWeek"),
    THIS_WEEK("application.syncFilterForm.timeOption.thisWeek"),
    LAST_MONTH("application.syncFilterForm.timeOption.lastMonth"),
    THIS_MONTH("application.syncFilterForm.timeOption.thisMonth"),
    LAST_THREE_MONTHS("application.syncFilterForm.timeOption.threeMonths"),
    ;

    /**
     * All constants in declaration order, TODAY first and LAST_THREE_MONTHS last.
     */
    public static final ImmutableList<ConditionTypeDateValue> ALL_LOCALIZED_ENUM = ImmutableList.copyOf(ConditionTypeDateValue.values());

    private String rbKey;
    /**
     * Null until setDisplayValue runs. Each constant is one shared instance, so every reader sees
     * the text stored last.
     */
    private String displayValue;

    ConditionTypeDateValue(String rbKey)
    {
        this.rbKey = rbKey;
    }

    @Override
    public String getEnumName()
    {
        return this.name();
    }

    @Override
    public String getRbKey()
    {
        return rbKey;
    }

    public void setRbKey(String rbKey)
    {
        this.rbKey = rbKey;
    }

    @Override
    public String getDisplayValue()
    {
        return this.displayValue;
    }

    @Override
    public void setDisplayValue(String displayValue)
    {
        this.displayValue = displayValue;
    }
}
