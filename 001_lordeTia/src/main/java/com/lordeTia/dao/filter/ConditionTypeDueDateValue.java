/*
 * Relative date-range presets for filter conditions, each pairing a localization key with start
 * and end expressions for encoded queries. The getEncodedQuery overloads join those expressions
 * with "@", picking start, end or both according to the operator. getStartDate and getEndDate
 * compute the same ranges locally from the system clock. Fields are mutable, so every setter
 * changes state shared by all users of that constant.
 */
package com.lordeTia.dao.filter;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

/**
 * Each constant passes three strings in order: localization key, range-start expression, range-end
 * expression; displayValue is not among them.
 */
public enum ConditionTypeDueDateValue implements LocalizedEnum {
    TODAY( "application.syncFilterForm.dueDateValue.today",
        "javascript:gs.beginningOfToday()",
        "javascript:gs.endOfToday()"),
    YESTERDAY( "application.syncFilterForm.dueDateValue.yesterday",
        "javascript:gs.beginningOfYesterday()",
        "javascript:gs.endOfYesterday()"),
    TOMORROW("application.syncFilterForm.dueDateValue.tomorrow",
        "javascript:gs.beginningOfTomorrow()",
        "javascript:gs.endOfTomorrow()"),
    THIS_WEEK("application.syncFilterForm.dueDateValue.thisWeek",
        "javascript:gs.beginningOfThisWeek()",
        "javascript:gs.endOfThisWeek()"),
    LAST_WEEK("application.syncFilterForm.dueDateValue.lastWeek",
        "javascript:gs.beginningOfLastWeek()",
        "javascript:gs.endOfLastWeek()"),
    NEXT_WEEK("application.syncFilterForm.dueDateValue.nextWeek",
        "javascript:gs.beginningOfNextWeek()",
        "javascript:gs.endOfNextWeek()"),
    THIS_MONTH("application.syncFilterForm.dueDateValue.thisMonth",
        "javascript:gs.beginningOfThisMonth()",
        "javascript:gs.endOfThisMonth()"),
    LAST_MONTH("application.syncFilterForm.dueDateValue.lastMonth",
        "javascript:gs.beginningOfLastMonth()",
        "javascript:gs.endOfLastMonth()"),
    NEXT_MONTH("application.syncFilterForm.dueDateValue.nextMonth",
        "javascript:gs.beginningOfNextMonth()",
        "javascript:gs.endOfNextMonth()"),
    LAST_3_MONTHS("application.syncFilterForm.dueDateValue.last3Months",
        "javascript:gs.beginningOfLast3Months()",
        "javascript:gs.endOfLast3Months()"),
    LAST_6_MONTHS("application.syncFilterForm.dueDateValue.last6Months",
        "javascript:gs.beginningOfLast6Months()",
        "javascript:gs.endOfLast6Months()"),
    LAST_9_MONTHS("application.syncFilterForm.dueDateValue.last9Months",
        "javascript:gs.beginningOfLast9Months()",
        "javascript:gs.endOfLast9Months()"),
    LAST_12_MONTHS("application.syncFilterForm.dueDateValue.last12Months",
        "javascript:gs.beginningOfLast12Months()",
        "javascript:gs.endOfLast12Months()"),
    THIS_QUARTER("application.syncFilterForm.dueDateValue.thisQuarter",
        "javascript:gs.beginningOfThisQuarter()",
        "javascript:gs.endOfThisQuarter()"),
    LAST_QUARTER("application.syncFilterForm.dueDateValue.lastQuarter",
        "javascript:gs.beginningOfLastQuarter()",
        "javascript:gs.endOfLastQuarter()"),
    LAST_2_QUARTERS("application.syncFilterForm.dueDateValue.last2Quarters",
        "javascript:gs.beginningOfLast2Quarters()",
        "javascript:gs.endOfLast2Quarters()"),
    NEXT_QUARTER("application.syncFilterForm.dueDateValue.nextQuarter",
        "javascript:gs.beginningOfNextQuarter()",
        "javascript:gs.endOfNextQuarter()"),
    NEXT_2_QUARTERS("application.syncFilterForm.dueDateValue.next2Quarters",
        "javascript:gs.beginningOfNext2Quarters()",
        "javascript:gs.endOfNext2Quarters()"),
    THIS_YEAR("application.syncFilterForm.dueDateValue.thisYear",
        "javascript:gs.beginningOfThisYear()",
        "javascript:gs.endOfThisYear()"),
    NEXT_YEAR("application.syncFilterForm.dueDateValue.nextYear",
        "javascript:gs.beginningOfNextYear()",
        "javascript:gs.endOfNextYear()"),
    LAST_YEAR("application.syncFilterForm.dueDateValue.lastYear",
        "javascript:gs.beginningOfLastYear()",
        "javascript:gs.endOfLastYear()"),
    LAST_2_YEARS("application.syncFilterForm.dueDateValue.last2Years",
        "javascript:gs.beginningOfLast2Years()",
        "javascript:gs.endOfLast2Years()"),
    LAST_7_DAYS("application.syncFilterForm.dueDateValue.last7Days",
        "javascript:gs.beginningOfLast7Days()",
        "javascript:gs.endOfLast7Days()"),
    LAST_30_DAYS("application.syncFilterForm.dueDateValue.last30Days",
        "javascript:gs.beginningOfLast30Days()",
        "javascript:gs.endOfLast30Days()"),
    LAST_60_DAYS("application.syncFilterForm.dueDateValue.last60Days",
        "javascript:gs.beginningOfLast60Days()",
        "javascript:gs.endOfLast60Days()"),
    LAST_90_DAYS("application.syncFilterForm.dueDateValue.last90Days",
        "javascript:gs.beginningOfLast90Days()",
        "javascript:gs.endOfLast90Days()"),
    LAST_120_DAYS("application.syncFilterForm.dueDateValue.last120Days",
        "javascript:gs.beginningOfLast120Days()",
        "javascript:gs.endOfLast120Days()"),
    CURRENT_HOUR("application.syncFilterForm.dueDateValue.currentHour",
        "javascript:gs.beginningOfCurrentHour()",
        "javascript:gs.endOfCurrentHour()"),
    LAST_HOUR("application.syncFilterForm.dueDateValue.lastHour",
        "javascript:gs.beginningOfLastHour()",
        "javascript:gs.endOfLastHour()"),
    LAST_2_HOURS("application.syncFilterForm.dueDateValue.last2Hours",
        "javascript:gs.beginningOfLast2Hours()",
        "javascript:gs.endOfLast2Hours()"),
    CURRENT_MINUTE("application.syncFilterForm.dueDateValue.currentMinute",
        "javascript:gs.beginningOfCurrentMinute()",
        "javascript:gs.endOfCurrentMinute()"),
    LAST_MINUTE("application.syncFilterForm.dueDateValue.lastMinute",
        "javascript:gs.beginningOfLastMinute()",
        "javascript:gs.endOfLastMinute()"),
    LAST_15_MINUTES("application.syncFilterForm.dueDateValue.last15Minutes",
        "javascript:gs.beginningOfLast15Minutes()",
        "javascript:gs.endOfLast15Minutes()"),
    LAST_30_MINUTES("application.syncFilterForm.dueDateValue.last30Minutes",
        "javascript:gs.beginningOfLast30Minutes()",
        "javascript:gs.endOfLast30Minutes()"),
    LAST_45_MINUTES("application.syncFilterForm.dueDateValue.last45Minutes",
        "javascript:gs.beginningOfLast45Minutes()",
        "javascript:gs.endOfLast45Minutes()"),
    ONE_YEAR_AGO("application.syncFilterForm.dueDateValue.oneYearAgo",
        "javascript:gs.beginningOfOneYearAgo()",
        "javascript:gs.endOfOneYearAgo()");

    private String rbKey;
    /**
     * Left null by the constructor and filled only through setDisplayValue; the ON/NOT_ON form of
     * getEncodedQuery puts it first, so before it is set that form begins with "null".
     */
    private String displayValue;
    /**
     * Emitted alone for BEFORE and AT_OR_AFTER; encodedQueryEndValue is emitted alone for
     * AT_OR_BEFORE and AFTER.
     */
    private String encodedQueryStartValue;
    private String encodedQueryEndValue;

    ConditionTypeDueDateValue(String rbKey, String encodedQueryStartValue, String encodedQueryEndValue) {
        this.rbKey = rbKey;
        this.encodedQueryStartValue = encodedQueryStartValue;
        this.encodedQueryEndValue = encodedQueryEndValue;
    }

    public String getRbKey() {
        return rbKey;
    }

    /**
     * Setting a field on an enum constant changes the one shared instance, visible to every caller
     * until the JVM ends.
     */
    public void setRbKey(String rbKey) {
        this.rbKey = rbKey;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    /**
     * The declared constant name, which LocalizedEnumSerializer writes under "enumName" and
     * contains compares against.
     */
    @Override
    public String getEnumName() {
        return this.name();
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getEncodedQueryStartValue() {
        return encodedQueryStartValue;
    }

    public void setEncodedQueryStartValue(String encodedQueryStartValue) {
        this.encodedQueryStartValue = encodedQueryStartValue;
    }

    public String getEncodedQueryEndValue() {
        return encodedQueryEndValue;
    }

    public void setEncodedQueryEndValue(String encodedQueryEndValue) {
        this.encodedQueryEndValue = encodedQueryEndValue;
    }

    public static String getEncodedQuery(ConditionTypeDueDateValue v, ConditionOperator operator) {
        switch(operator) {
            case ON, NOT_ON: return v.getDisplayValue() + "@" + v.encodedQueryStartValue + "@" + v.encodedQueryEndValue;
            case BEFORE, AT_OR_AFTER: return v.encodedQueryStartValue;
            case AT_OR_BEFORE, AFTER: return v.encodedQueryEndValue;
            default: return "";
        }
    }

    /**
     * Spans two presets, e.g. (YESTERDAY, TOMORROW) gives the beginningOfYesterday expression,
     * "@", then the endOfTomorrow one.
     */
    public static String getEncodedQuery(ConditionTypeDueDateValue start, ConditionTypeDueDateValue end) {
        return start.encodedQueryStartValue + "@" + end.encodedQueryEndValue;
    }

    /**
     * The mixed forms take one bound as literal text, inserted unchanged.
     */
    public static String getEncodedQuery(String start, ConditionTypeDueDateValue end) {
        return start + "@" + end.encodedQueryEndValue;
    }

    public static String getEncodedQuery(ConditionTypeDueDateValue start, String end) {
        return start.encodedQueryStartValue + "@" + end;
    }

    public static String getEncodedQuery(String start, String end) {
        return start + "@" + end;
    }

    /**
     * Inclusive start in the default time zone: weeks begin on Monday, month, quarter and year
     * presets snap to the first day at 00:00, day counts step back whole days, and hour or minute
     * presets truncate the current time.
     */
    public LocalDateTime getStartDate() {
        LocalDate today = LocalDate.now();
        LocalDateTime now = LocalDateTime.now();
        
        // No default branch, so adding a constant without a case here fails to compile.
        return switch (this) {
            case TODAY -> today.atStartOfDay();
            case YESTERDAY -> today.minusDays(1).atStartOfDay();
            case TOMORROW -> today.plusDays(1).atStartOfDay();
            // previousOrSame keeps a Monday and takes a Sunday back six days; LAST_WEEK and
            // NEXT_WEEK shift a week first and then snap the same way.
            case THIS_WEEK -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay();
            case LAST_WEEK -> today.minusWeeks(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay();
            case NEXT_WEEK -> today.plusWeeks(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay();
            case THIS_MONTH -> today.with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay();
            case LAST_MONTH -> today.minusMonths(1).with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay();
            case NEXT_MONTH -> today.plusMonths(1).with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay();
            // Counting starts at the month's first day: any day in May gives February 1 for
            // LAST_3_MONTHS, and the range runs on through the current month to today.
            case LAST_3_MONTHS -> today.minusMonths(3).with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay();
            case LAST_6_MONTHS -> today.minusMonths(6).with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay();
            case LAST_9_MONTHS -> today.minusMonths(9).with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay();
            case LAST_12_MONTHS -> today.minusMonths(12).with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay();
            
            // with(Month) moves to the quarter's first month, e.g. May to April, then to April 1.
            // From there LAST_QUARTER gives January 1, LAST_2_QUARTERS October 1 of the prior
            // year, NEXT_QUARTER July 1 and NEXT_2_QUARTERS October 1.
            case THIS_QUARTER -> today.with(today.getMonth().firstMonthOfQuarter())
                .with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay();
            case LAST_QUARTER -> today.with(today.getMonth().firstMonthOfQuarter()).minusMonths(3)
                .with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay();
            case LAST_2_QUARTERS -> today.with(today.getMonth().firstMonthOfQuarter()).minusMonths(6)
                .with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay();
            case NEXT_QUARTER -> today.with(today.getMonth().firstMonthOfQuarter()).plusMonths(3)
                .with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay();
            case NEXT_2_QUARTERS -> today.with(today.getMonth().firstMonthOfQuarter()).plusMonths(6)
                .with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay();
                
            case THIS_YEAR -> today.with(TemporalAdjusters.firstDayOfYear()).atStartOfDay();
            case NEXT_YEAR -> today.plusYears(1).with(TemporalAdjusters.firstDayOfYear()).atStartOfDay();
            case LAST_YEAR -> today.minusYears(1).with(TemporalAdjusters.firstDayOfYear()).atStartOfDay();
            case LAST_2_YEARS -> today.minusYears(2).with(TemporalAdjusters.firstDayOfYear()).atStartOfDay();
            
            // Whole calendar days back: from a Wednesday, LAST_7_DAYS starts at 00:00 the
            // Wednesday before, eight calendar days including today.
            case LAST_7_DAYS -> today.minusDays(7).atStartOfDay();
            case LAST_30_DAYS -> today.minusDays(30).atStartOfDay();
            case LAST_60_DAYS -> today.minusDays(60).atStartOfDay();
            case LAST_90_DAYS -> today.minusDays(90).atStartOfDay();
            case LAST_120_DAYS -> today.minusDays(120).atStartOfDay();
            
            // At 14:20:30 CURRENT_HOUR starts 14:00, LAST_HOUR 13:00 and LAST_2_HOURS 12:00.
            case CURRENT_HOUR -> now.truncatedTo(ChronoUnit.HOURS);
            case LAST_HOUR -> now.minusHours(1).truncatedTo(ChronoUnit.HOURS);
            case LAST_2_HOURS -> now.minusHours(2).truncatedTo(ChronoUnit.HOURS);
            
            // At 14:20:30 these give 14:20, 14:19, 14:05, 13:50 and 13:35.
            case CURRENT_MINUTE -> now.truncatedTo(ChronoUnit.MINUTES);
            case LAST_MINUTE -> now.minusMinutes(1).truncatedTo(ChronoUnit.MINUTES);
            case LAST_15_MINUTES -> now.minusMinutes(15).truncatedTo(ChronoUnit.MINUTES);
            case LAST_30_MINUTES -> now.minusMinutes(30).truncatedTo(ChronoUnit.MINUTES);
            case LAST_45_MINUTES -> now.minusMinutes(45).truncatedTo(ChronoUnit.MINUTES);
            
            // A single day one year back; from February 29, minusYears lands on February 28.
            case ONE_YEAR_AGO -> today.minusYears(1).atStartOfDay();
        };
    }

    /**
     * Day-based ends are 23:59:59 with zero nanoseconds. Ranges counted back from today, months,
     * days and LAST_2_QUARTERS, end at today's 23:59:59 instead of a period boundary.
     */
    public LocalDateTime getEndDate() {
        LocalDate today = LocalDate.now();
        LocalDateTime now = LocalDateTime.now();
        
        return switch (this) {
            case TODAY -> today.atTime(23, 59, 59);
            case YESTERDAY -> today.minusDays(1).atTime(23, 59, 59);
            case TOMORROW -> today.plusDays(1).atTime(23, 59, 59);
            // nextOrSame keeps a Sunday, pairing with the Monday getStartDate finds.
            case THIS_WEEK -> today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).atTime(23, 59, 59);
            case LAST_WEEK -> today.minusWeeks(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).atTime(23, 59, 59);
            case NEXT_WEEK -> today.plusWeeks(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).atTime(23, 59, 59);
            case THIS_MONTH -> today.with(TemporalAdjusters.lastDayOfMonth()).atTime(23, 59, 59);
            case LAST_MONTH -> today.minusMonths(1).with(TemporalAdjusters.lastDayOfMonth()).atTime(23, 59, 59);
            case NEXT_MONTH -> today.plusMonths(1).with(TemporalAdjusters.lastDayOfMonth()).atTime(23, 59, 59);
            case LAST_3_MONTHS, LAST_6_MONTHS, LAST_9_MONTHS, LAST_12_MONTHS -> today.atTime(23, 59, 59);
            case LAST_2_QUARTERS -> today.atTime(23, 59, 59);
            // endOfQuarter uses only the month, so a clamped day does no harm: November 30 plus
            // three months is February 28, still the first quarter.
            case THIS_QUARTER -> endOfQuarter(today);
            case LAST_QUARTER -> endOfQuarter(today.minusMonths(3));
            case NEXT_QUARTER -> endOfQuarter(today.plusMonths(3));
            case NEXT_2_QUARTERS -> endOfQuarter(today.plusMonths(6));
            case THIS_YEAR -> today.with(TemporalAdjusters.lastDayOfYear()).atTime(23, 59, 59);
            case NEXT_YEAR -> today.plusYears(1).with(TemporalAdjusters.lastDayOfYear()).atTime(23, 59, 59);
            // LAST_2_YEARS shares this end, so it spans January 1 two years back to December 31 of
            // last year.
            case LAST_YEAR, LAST_2_YEARS -> today.minusYears(1).with(TemporalAdjusters.lastDayOfYear()).atTime(23, 59, 59);
            case LAST_7_DAYS, LAST_30_DAYS, LAST_60_DAYS, LAST_90_DAYS, LAST_120_DAYS -> today.atTime(23, 59, 59);
            // Bucket start plus its length less one second: at 14:20, CURRENT_HOUR ends 14:59:59,
            // LAST_HOUR 13:59:59, and LAST_2_HOURS (from 12:00) 13:59:59.
            case CURRENT_HOUR -> now.truncatedTo(ChronoUnit.HOURS).plusHours(1).minusSeconds(1);
            case LAST_HOUR -> now.minusHours(1).truncatedTo(ChronoUnit.HOURS).plusHours(1).minusSeconds(1);
            case LAST_2_HOURS -> now.minusHours(2).truncatedTo(ChronoUnit.HOURS).plusHours(2).minusSeconds(1);
            case CURRENT_MINUTE -> now.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1).minusSeconds(1);
            case LAST_MINUTE -> now.minusMinutes(1).truncatedTo(ChronoUnit.MINUTES).plusMinutes(1).minusSeconds(1);
            // These end at the current minute's start: at 14:20:30 LAST_15_MINUTES runs 14:05:00
            // to 14:20:00.
            case LAST_15_MINUTES, LAST_30_MINUTES, LAST_45_MINUTES -> now.truncatedTo(ChronoUnit.MINUTES);
            case ONE_YEAR_AGO -> today.minusYears(1).atTime(23, 59, 59);
        };
    }

    /**
     * Goes to the quarter's first month, adds two, then takes that month's last day at 23:59:59;
     * May goes to April, then June, giving June 30.
     */
    private static LocalDateTime endOfQuarter(LocalDate d) {
        return d.with(d.getMonth().firstMonthOfQuarter()).plusMonths(2)
            .with(TemporalAdjusters.lastDayOfMonth()).atTime(23, 59, 59);
    }

    /**
     * Exact, case-sensitive match on constant names; null and unknown text return false where
     * valueOf would throw.
     */
    public static boolean contains(String v) {
        if (v == null) { return false; }
        for (ConditionTypeDueDateValue d : values()) {
            if (d.name().equals(v)) {
                return true;
            }
        }
        return false;
    }
}
