/*
 * Holds a list of per-interval HttpMetric slots plus the time gathering started, and totals or
 * averages them over a chosen set of groups. getSeveralLastMinutes cuts the list into time
 * windows, each again an HttpMetrics, so the same aggregate methods work on any window. Every
 * aggregate walks all slots and asks each one for its value over the given groups.
 */
package com.lordeTia.ws.httpclient.metrics;

import com.lordeTia.metrics.utils.SumUtils;
import com.lordeTia.ws.httpclient.metrics.impl.PerMinuteMetrics;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.Assert;

/**
 * Http metrics for several intervals.
 *
 */
public class HttpMetrics extends ArrayList<HttpMetric> {

    private final LocalDateTime startedGatheringOn;

    public HttpMetrics(Collection<? extends HttpMetric> c, LocalDateTime startedGatheringOn) {
        super(c);
        this.startedGatheringOn = startedGatheringOn;
    }

    public HttpMetrics(int size, LocalDateTime startedGatheringOn) {
        super(size);
        this.startedGatheringOn = startedGatheringOn;
    }

    /**
     * Returns aggregated metrics for at least a number of preceding minutes.
     *
     * @param now     now
     * @param minutes minutes
     * @return metrics
     */
    public PerMinuteMetrics getSeveralLastMinutes(LocalDateTime now, int... minutes) {
        // Each requested minute count becomes one key, mapped to the slots inside that window; the
        // windows share the same slot objects rather than copies.
        PerMinuteMetrics durationMetricsMap = new PerMinuteMetrics(startedGatheringOn, now);

        for (int minute : minutes) {
            LocalDateTime lowerBoundary = now.minusMinutes(minute);
            List<HttpMetric> lastMinutes = new LinkedList<>();
            for (HttpMetric aggregatedMetrics : this) {
                // The lower bound is exclusive: with now at 10:05 and minute 5, a slot updated
                // exactly at 10:00 is left out.
                if (aggregatedMetrics.getUpdatedOn().isAfter(lowerBoundary)) {
                    lastMinutes.add(aggregatedMetrics);
                }
            }
            durationMetricsMap.put(minute, new HttpMetrics(lastMinutes, startedGatheringOn));
        }

        return durationMetricsMap;
    }

    public long averageOf(Set<String> groups) {
        Assert.notNull(groups, "Groups have to be specified.");
        Duration duration = Duration.ZERO;
        long count = 0L;
        for (HttpMetric aggregatedMetrics : this) {
            duration = duration.plus(aggregatedMetrics.sumOf(groups));
            count += aggregatedMetrics.countOf(groups);
        }

        if (count == 0L) {
            return 0L;
        }

        // Total time is divided by the total call count with integer division, so 1000 ms over 3
        // calls gives 333; no calls gives 0 instead of dividing by zero.
        return duration.toMillis() / count;
    }

    /**
     * Divides server-side time by the same call count as averageOf, so calls that added no server
     * time still count in the divisor.
     */
    public long serverAverageOf(Set<String> groups) {
        Assert.notNull(groups, "Groups have to be specified.");
        Duration duration = Duration.ZERO;
        long count = 0L;
        for (HttpMetric aggregatedMetrics : this) {
            duration = duration.plus(aggregatedMetrics.serverSumOf(groups));
            count += aggregatedMetrics.countOf(groups);
        }

        if (count == 0L) {
            return 0L;
        }

        return duration.toMillis() / count;
    }

    public long sumOf(Set<String> groups) {
        return SumUtils.sumLong(this, httpMetric -> httpMetric.sumOf(groups).toMillis());
    }

    public long countOf(Set<String> groups) {
        return SumUtils.sumIntAsLong(this, httpMetric -> httpMetric.countOf(groups));
    }

    public long recordCountOf(Set<String> groups) {
        return SumUtils.sumIntAsLong(this, httpMetric -> httpMetric.recordCountOf(groups));
    }

    public long errorsOf(Set<String> groups) {
        return SumUtils.sumIntAsLong(this, httpMetric -> httpMetric.errorCountOf(groups));
    }

    public Set<String> getAllGroups() {
        Set<String> groups = new HashSet<>();
        for (HttpMetric aggregatedMetrics : this) {
            groups.addAll(aggregatedMetrics.getGroups());
        }
        return groups;
    }

    /**
     * Adds up per-object request counts across slots; an object seen in several slots gets the sum
     * of its counts.
     */
    public Map<String, Integer> getRequestCounts() {
        Map<String, Integer> sum = new HashMap<>();
        for (HttpMetric httpMetric : this) {
            for (Map.Entry<String, Integer> e : httpMetric.getRequestCounts().entrySet()) {
                sum.merge(e.getKey(), e.getValue(), Integer::sum);
            }
        }

        return sum;
    }
}
