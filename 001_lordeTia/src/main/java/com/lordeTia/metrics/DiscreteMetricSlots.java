package com.lordeTia.metrics;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;

/**
 * Holder of the structure with discrete metrics.
 * Keeps and creates one metric per minute. Should be one object per processed sync.
 */
public class DiscreteMetricSlots<T extends DiscreteMetric> {

    /**
     * The slot count must match Constants.MINUTES_IN_DAY, because reports use that value as the
     * whole-day window.
     */
    public static final int MINUTES_IN_DAY = 60 * 24;
    private final LocalDateTime startedOn = LocalDateTime.now();
    private final T[] metrics;
    private final DiscreteMetricFactory<T> discreteMetricFactory;

    public DiscreteMetricSlots(DiscreteMetricFactory<T> discreteMetricFactory) {
        this.discreteMetricFactory = discreteMetricFactory;
        // All slots start stamped with the creation time, so untouched slots look like they were
        // updated at start.
        metrics = discreteMetricFactory.createArray(MINUTES_IN_DAY, startedOn);
    }

    /**
     * Finds the place for minute slot where new metric should be placed.
     * Creates new metric right at this place if old one is older then 1 minute from given time.
     */
    public T prepareAndGetSlotForAddition(LocalDateTime now) {
        // Minutes slot for given timestamp.
        LocalTime localTime = now.toLocalTime();
        // Minute of day, 0..1439, for example 13:45 gives 13*60+45 = 825. The date is ignored, so
        // the same clock minute on another day maps to the same slot.
        int idx = (localTime.getHour() * 60) + localTime.getMinute();
        // toMinutes() truncates, so the slot is replaced only when it is at least 2 whole minutes
        // old. Otherwise the existing metric keeps accumulating.
        if (Duration.between(metrics[idx].getUpdatedOn(), now).toMinutes() > 1) {
            // Create new if this is over a minute old.
            metrics[idx] = discreteMetricFactory.create(now);
        } else {
            metrics[idx].setUpdatedOn(now);
        }
        return metrics[idx];
    }

    public T get(int index) {
        return metrics[index];
    }

    /**
     * GET the date and time when the holder started gathering the data.
     */
    public LocalDateTime getStartedOn() {
        return startedOn;
    }

    /**
     * Returns the metrics of all minute slots.
     */
    public List<T> getMetrics() {
        // The list is a fixed-size view backed by the array: it cannot be resized, and it reflects
        // later slot replacements.
        return Arrays.asList(metrics);
    }
}
