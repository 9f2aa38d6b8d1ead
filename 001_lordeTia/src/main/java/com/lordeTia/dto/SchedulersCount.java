/*
 * Immutable holder for scheduler counts named by kind (manual, daily, periodic, weekly, cron),
 * plus a total and the smallest periodic interval.
 */
package com.lordeTia.dto;

public class SchedulersCount {
    /**
     * Boxed Longs, so any count may be null.
     */
    private final Long totalCount;
    private final Long manuallyCount;
    private final Long dailyCount;
    private final Long periodicallyCount;
    private final Long weeklyCount;
    private final Long cronCount;
    private final Long minPeriodicInterval;

    public SchedulersCount(Long totalCount, Long manuallyCount, Long dailyCount, Long periodicallyCount, Long weeklyCount, Long cronCount, Long minPeriodicInterval) {
        this.totalCount = totalCount;
        this.manuallyCount = manuallyCount;
        this.dailyCount = dailyCount;
        this.periodicallyCount = periodicallyCount;
        this.weeklyCount = weeklyCount;
        this.cronCount = cronCount;
        this.minPeriodicInterval = minPeriodicInterval;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public Long getManuallyCount() {
        return manuallyCount;
    }

    public Long getDailyCount() {
        return dailyCount;
    }

    public Long getPeriodicallyCount() {
        return periodicallyCount;
    }

    public Long getWeeklyCount() {
        return weeklyCount;
    }

    public Long getCronCount() {
        return cronCount;
    }

    public Long getMinPeriodicInterval() {
        return minPeriodicInterval;
    }

    @Override
    public String toString() {
        // The total is left out, and the order is manual, daily, periodic with its minimum
        // interval, weekly, cron. For example: M=1, D=2, P=3 (min. interval 60), W=0, C=1. A null
        // count prints as null.
        return String.format("M=%d, D=%d, P=%d (min. interval %d), W=%d, C=%d", manuallyCount, dailyCount, periodicallyCount, minPeriodicInterval, weeklyCount, cronCount);
    }
}
