/*
 * Chart data for inserted, updated and deleted counts, with date labels, index-aligned when built
 * by ChartBuilder.
 */
package com.lordeTia.service.chart;

import com.google.common.collect.ImmutableList;

/**
 * Chart with daily synchronized counts.
 */
public record SynchronizedCountChart(
        ImmutableList<Long> inserted,
        ImmutableList<Long> updated,
        ImmutableList<Long> deleted,
        ImmutableList<String> dates) {

    public boolean empty() {
        return (inserted.isEmpty())
                && (updated.isEmpty())
                && (deleted.isEmpty())
                && (dates.isEmpty());
    }

    /**
     * Taken from the inserted series, which matches the others in length.
     */
    public long size() {
        return inserted.size();
    }
}
