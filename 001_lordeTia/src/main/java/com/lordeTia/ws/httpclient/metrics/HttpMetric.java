package com.lordeTia.ws.httpclient.metrics;

import com.lordeTia.metrics.DiscreteMetric;
import com.lordeTia.metrics.utils.SumUtils;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Http metric per one interval.
 *
 */
public class HttpMetric implements DiscreteMetric {

    private LocalDateTime updatedOn;

    private final Map<String, Metric> metrics;

    private Map<String, Integer> requestCounts = new HashMap<>();

    private boolean countRequests = false;

    public HttpMetric(LocalDateTime updatedOn) {
        this.updatedOn = updatedOn;
        this.metrics = new HashMap<>();
    }

    /**
     * Adds a new http communication record to current metrics.
     *
     * @param objectName           name of the object (table, form, etc.), that the call is aimed for
     * @param durationMillis       durationMillis spent on current http call, in milliseconds
     * @param serverDurationMillis durationMillis spent on the server side
     * @param group                a group to which the call can be assigned
     */
    public void add(String objectName, long durationMillis, long serverDurationMillis, String group) {
        prepareForAddition(group);
        // Negative durations are clamped to zero, so a clock step backwards can never lower the
        // sums.
        durationMillis = Math.max(durationMillis, 0L);
        serverDurationMillis = Math.max(serverDurationMillis, 0L);
        metrics.get(group).sum = metrics.get(group).sum.plusMillis(durationMillis);
        metrics.get(group).serverSum = metrics.get(group).serverSum.plusMillis(serverDurationMillis);

        // Counts calls only. Errors and record counts are kept in their own fields and do not
        // raise this.
        metrics.get(group).count = metrics.get(group).count + 1;

        // Request counts are keyed by object name, across all groups, and only while counting is
        // switched on.
        if (countRequests) {
            requestCounts.put(objectName, requestCounts.getOrDefault(objectName, 0) + 1);
        }
    }

    /**
     * Adds a number of records.
     *
     * @param recordsCount a number of records
     * @param group        a group to which the call can be assigned
     */
    public void addRecordsCount(int recordsCount, String group) {
        prepareForAddition(group);
        metrics.get(group).recordsCount = metrics.get(group).recordsCount + recordsCount;
    }

    /**
     * Adds an error to metrics.
     *
     * @param group a group to which the call can be assigned
     */
    public void addError(String group) {
        prepareForAddition(group);
        metrics.get(group).errorCount = metrics.get(group).errorCount + 1;
    }

    /**
     * Must run before any metrics.get(group) below; without it the first call for a new group
     * would throw a NullPointerException on the missing entry.
     */
    private void prepareForAddition(String group) {
        if (!metrics.containsKey(group)) {
            metrics.put(group, new Metric(Duration.ZERO, Duration.ZERO, 0, 0, 0));
        }
    }

    public int countOf(Set<String> groups) {
        return SumUtils.sumInt(metrics, groups, metric -> metric.count);
    }

    public int recordCountOf(Set<String> groups) {
        return SumUtils.sumInt(metrics, groups, metric -> metric.recordsCount);
    }

    public int errorCountOf(Set<String> groups) {
        return SumUtils.sumInt(metrics, groups, metric -> metric.errorCount);
    }

    public Duration sumOf(Set<String> groups) {
        return SumUtils.sumDuration(metrics, groups, metric -> metric.sum);
    }

    public Duration serverSumOf(Set<String> groups) {
        return SumUtils.sumDuration(metrics, groups, metric -> metric.serverSum);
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
     * Deep copy: each group gets a new Metric holder and the request counts a new map, so later
     * additions to this slot do not change the copy.
     */
    @Override
    public HttpMetric copy() {
        HttpMetric copy = new HttpMetric(updatedOn);
        for (Map.Entry<String, Metric> entry : metrics.entrySet()) {
            final Metric metric = entry.getValue();
            copy.metrics.put(entry.getKey(), new Metric(metric.sum,
                                                        metric.serverSum,
                                                        metric.count,
                                                        metric.errorCount,
                                                        metric.recordsCount));
        }
        copy.requestCounts = new HashMap<>(requestCounts);
        copy.countRequests = countRequests;
        return copy;
    }

    /**
     * Returns the live key set, not a copy. Changes made through it change this slot.
     */
    public Set<String> getGroups() {
        return metrics.keySet();
    }

    /**
     * Returns the live map. Callers that keep it see later increments.
     */
    public Map<String, Integer> getRequestCounts() {
        return requestCounts;
    }

    /**
     * Switching counting off also drops the counts gathered so far. Switching it on again starts
     * from empty.
     */
    public void countRequests(boolean countRequests) {
        if (!countRequests) {
            requestCounts.clear();
        }
        this.countRequests = countRequests;
    }

    /**
     * Mutable per-group accumulator. Its fields are replaced in place by the add methods above.
     */
    private static class Metric {

        private Duration sum;

        private Duration serverSum;

        private Integer count;

        private Integer errorCount;

        private Integer recordsCount;

        public Metric(Duration sum, Duration serverSum, Integer count, Integer errorCount, Integer recordsCount) {
            this.sum = sum;
            this.serverSum = serverSum;
            this.count = count;
            this.errorCount = errorCount;
            this.recordsCount = recordsCount;
        }
    }

    @Override
    public String toString() {
        return "HttpMetric{" +
               "updatedOn=" + updatedOn +
               ", metrics.size=" + metrics.size() +
               '}';
    }
}
