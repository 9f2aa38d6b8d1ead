/*
 * Turns per-date DTO lists from the activity log into chart records made of parallel immutable
 * series, with one series per count or status plus a series of date labels shifted to the user's
 * timezone. Both methods walk the input once and append to every builder on each step. As a
 * result, all series in a result have equal length, and index i in each refers to the same input
 * entry. Empty input yields a chart whose lists are all empty.
 */
package com.lordeTia.service.chart;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.dto.SynchronizationDurationDto;
import com.lordeTia.dto.SynchronizedCountsForDateDto;
import com.lordeTia.util.LocalizationHelper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ChartBuilder {

    @Autowired
    private LocalizationHelper localizationHelper;

    /**
     * Keeps input order: entry i supplies its inserted, updated and deleted counts and its
     * formatted date at position i of each series.
     */
    public SynchronizedCountChart getSynchronizedCountsChart(List<SynchronizedCountsForDateDto> synchronizedCounts) {
        ImmutableList.Builder<Long> inserted = ImmutableList.builder();
        ImmutableList.Builder<Long> updated = ImmutableList.builder();
        ImmutableList.Builder<Long> deleted = ImmutableList.builder();
        ImmutableList.Builder<String> dates = ImmutableList.builder();

        for (SynchronizedCountsForDateDto synchronizedCount : synchronizedCounts) {

            inserted.add(synchronizedCount.getInsertedCount());
            updated.add(synchronizedCount.getUpdatedCount());
            deleted.add(synchronizedCount.getDeletedCount());

            dates.add(localizationHelper.offsetUserTimezoneAndFormatDatetime(synchronizedCount.getDate()));
        }

        return new SynchronizedCountChart(inserted.build(), updated.build(), deleted.build(), dates.build());
    }

    public DurationChart getLastSynchronizationsDurationGraph(List<SynchronizationDurationDto> durations) {
        ImmutableList.Builder<Long> successful = ImmutableList.builder();
        ImmutableList.Builder<Long> running = ImmutableList.builder();
        ImmutableList.Builder<Long> failed = ImmutableList.builder();
        ImmutableList.Builder<String> dates = ImmutableList.builder();

        // From the last and to the first
        for (int i = (durations.size() - 1); i >= 0; i--) { // don't change order

            // Because the loop runs backwards, the output is reversed relative to the input, so
            // input [A, B, C] produces series ordered C, B, A.
            SynchronizationDurationDto duration = durations.get(i);

            // The duration Date is read as milliseconds and cut to whole seconds, then floored at
            // one, so 400 ms becomes 0 and then 1, while 2500 ms becomes 2.
            long durationValue = Math.max(duration.getDuration().getTime() / 1000, 1); // making sure value won't be 0

            // Each recognised status puts the duration into exactly one series and 0 into the
            // other two. WARNING counts as successful and CANCELING as running. Any other status
            // adds 0 to all three but still adds a date, which keeps the series aligned.
            if ((duration.getStatus() == ActivityLogStatus.SUCCESSFUL) || (duration.getStatus() == ActivityLogStatus.WARNING)) {
                successful.add(durationValue);
                running.add(0L);
                failed.add(0L);
            } else if ((duration.getStatus() == ActivityLogStatus.RUNNING) || (duration.getStatus() == ActivityLogStatus.CANCELING)) {
                successful.add(0L);
                running.add(durationValue);
                failed.add(0L);
            } else if (duration.getStatus() == ActivityLogStatus.FAILED) {
                successful.add(0L);
                running.add(0L);
                failed.add(durationValue);
            } else {
                successful.add(0L);
                running.add(0L);
                failed.add(0L);
            }

            dates.add(localizationHelper.offsetUserTimezoneAndFormatDatetime(duration.getStartDate()));
        }

        return new DurationChart(successful.build(), running.build(), failed.build(), dates.build());
    }
}
