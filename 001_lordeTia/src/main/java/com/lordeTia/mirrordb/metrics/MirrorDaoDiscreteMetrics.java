/*
 * Collection of per-interval MirrorDaoDiscreteMetric objects with totals across all of them for a
 * chosen set of groups. These are the weighted average duration, the call count, the error count
 * and the union of group names.
 */
package com.lordeTia.mirrordb.metrics;

import com.lordeTia.metrics.DiscreteMetrics;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.util.Assert;

public class MirrorDaoDiscreteMetrics extends DiscreteMetrics<MirrorDaoDiscreteMetric, MirrorDaoDiscreteMetrics> {
    public MirrorDaoDiscreteMetrics(Collection<MirrorDaoDiscreteMetric> c, LocalDateTime startedGatheringOn) {
        super(c, startedGatheringOn);
    }

    public MirrorDaoDiscreteMetrics(int size, LocalDateTime startedGatheringOn) {
        super(size, startedGatheringOn);
    }

    /**
     * Factory hook for the base class, so that the collections it builds are of this type.
     */
    @Override
    protected MirrorDaoDiscreteMetrics createDiscreteMetrics(Collection<MirrorDaoDiscreteMetric> discreteMetricsToAdd, LocalDateTime startedGatheringOn) {
        return new MirrorDaoDiscreteMetrics(discreteMetricsToAdd, startedGatheringOn);
    }

    /**
     * Total milliseconds over total calls across all intervals, not a mean of per-interval means;
     * for example, 300ms over 2 calls and 100ms over 2 calls gives 100. Integer division
     * truncates, null groups fail the assertion, and no calls give 0.
     */
    public long averageDurationInMillisOf(Set<String> groups) {
        Assert.notNull(groups, "Groups have to be specified.");

        long durationInMillis = 0;
        long count = 0;
        for (MirrorDaoDiscreteMetric metric : this) {
            durationInMillis += metric.sumDurationInMillisOf(groups);
            count += metric.countDurationsOf(groups);
        }

        if (count == 0) {
            return 0;
        }
        return durationInMillis / count;
    }

    public long countDurationsOf(Set<String> groups) {
        return this.stream().mapToInt(it -> it.countDurationsOf(groups)).sum();
    }

    public long errorsOf(Set<String> groups) {
        return this.stream().mapToInt(it -> it.errorCountOf(groups)).sum();
    }

    public Set<String> getAllGroups() {
        Set<String> groups = new HashSet<>();
        for (MirrorDaoDiscreteMetric mirrorDaoDiscreteMetric : this) {
            groups.addAll(mirrorDaoDiscreteMetric.getGroups());
        }

        return groups;
    }
}
