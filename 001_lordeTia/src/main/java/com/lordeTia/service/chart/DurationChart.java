/*
 * Chart data for run durations: three status series plus date labels, index-aligned when built by
 * ChartBuilder.
 */
package com.lordeTia.service.chart;

import com.google.common.collect.ImmutableList;

/**
 * Chart with last synchronization duration.
 */
public record DurationChart(
        ImmutableList<Long> successful,
        ImmutableList<Long> running,
        ImmutableList<Long> failed,
        ImmutableList<String> dates) {

    public boolean empty() {
        return (successful.isEmpty())
                && (running.isEmpty())
                && (failed.isEmpty())
                && (dates.isEmpty());
    }

    /**
     * Taken from the successful series, which matches the others in length.
     */
    public int size() {
        return successful.size();
    }
}
