/*
 * Holds one interval's timing totals per group, along with a timestamp. Each recorded call adds
 * its duration and one to a count, and each failure adds one to an error count. The sum methods
 * add those totals over a requested set of groups. copy gives an independent snapshot, so later
 * adds do not change it.
 */
package com.lordeTia.mirrordb.metrics;

import com.lordeTia.metrics.DiscreteMetric;
import com.lordeTia.metrics.utils.SumUtils;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MirrorDaoDiscreteMetric implements DiscreteMetric {

    private LocalDateTime updatedOn;
    /**
     * Keyed by group, and each Metric entry is changed in place by add and addError.
     */
    private final Map<String, Metric> metrics = new HashMap<>();

    public MirrorDaoDiscreteMetric(LocalDateTime updatedOn) {
        this.updatedOn = updatedOn;
    }

    @Override
    public LocalDateTime getUpdatedOn() {
        return updatedOn;
    }

    @Override
    public void setUpdatedOn(LocalDateTime updatedOn) {
        this.updatedOn = updatedOn;
    }

    /**
     * Creates the group's entry first, so the first call for a new group starts from zeros; for
     * example, add(120, "upload") twice leaves sum 240 and count 2.
     */
    public void add(long durationInMillis, String group) {
        ensureMetricPresent(group);

        metrics.get(group).durationInMillisSum += durationInMillis;
        metrics.get(group).durationCount++;
    }

    /**
     * Counts only the failure, so the duration sum and count stay as they were, and a group with
     * only errors has count 0.
     */
    public void addError(String group) {
        ensureMetricPresent(group);

        metrics.get(group).errorCount++;
    }

    private void ensureMetricPresent(String group) {
        if (!metrics.containsKey(group)) {
            metrics.put(group, new Metric());
        }
    }

    @Override
    public MirrorDaoDiscreteMetric copy() {
        // Each Metric is rebuilt from its three fields rather than shared, so later add or
        // addError calls on either object leave the other unchanged.
        MirrorDaoDiscreteMetric copy = new MirrorDaoDiscreteMetric(updatedOn);
        for (var entry : metrics.entrySet()) {
            var metric = entry.getValue();
            copy.metrics.put(entry.getKey(), new Metric(metric.durationInMillisSum, metric.durationCount, metric.errorCount));
        }

        return copy;
    }

    public int countDurationsOf(Set<String> groups) {
        return SumUtils.sumInt(metrics, groups, Metric::getDurationCount);
    }

    public int errorCountOf(Set<String> groups) {
        return SumUtils.sumInt(metrics, groups, Metric::getErrorCount);
    }

    public long sumDurationInMillisOf(Set<String> groups) {
        return SumUtils.sumLong(metrics, groups, Metric::getDurationInMillisSum);
    }

    /**
     * Returns a new HashSet, so callers may change it without touching the map.
     */
    public Set<String> getGroups() {
        return new HashSet<>(metrics.keySet());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (var entry : metrics.entrySet()) {
            sb.append(entry.getKey()).append(" - ").append(entry.getValue());
        }

        return sb.toString();
    }

    private static class Metric {
        private long durationInMillisSum;
        private int durationCount;
        private int errorCount;

        public Metric(long durationInMillisSum, int durationCount, int errorCount) {
            this.durationInMillisSum = durationInMillisSum;
            this.durationCount = durationCount;
            this.errorCount = errorCount;
        }

        public Metric() {
            this(0, 0, 0);
        }

        public long getDurationInMillisSum() {
            return durationInMillisSum;
        }

        public int getDurationCount() {
            return durationCount;
        }

        public int getErrorCount() {
            return errorCount;
        }

        @Override
        public String toString() {
            return "durationInMillisSum=" + durationInMillisSum +
                    ", durationCount=" + durationCount +
                    ", errorCount=" + errorCount;
        }
    }
}
