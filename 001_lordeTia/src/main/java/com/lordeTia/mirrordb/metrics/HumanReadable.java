/*
 * Formats gathered per-minute DAO metrics into text and orders group names so the configured
 * important methods come first. humanReadable writes one line per minute bucket with the bucket's
 * average duration, counts and per-minute rate. sortGroups and getShortMethodName help callers
 * pick and label the groups passed in.
 */
package com.lordeTia.mirrordb.metrics;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.metrics.PerMinuteMetrics;
import com.lordeTia.metrics.utils.HumanReadableUtils;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class HumanReadable {

    private final ImmutableSet<String> importantMethods;

    /**
     * Maps DAO method names to short report labels, and several methods share one label; for
     * example, deleteIf and deleteByPrefix both show as delete.
     */
    public static final ImmutableMap<String, String> SHORTENED_METHOD_NAMES = ImmutableMap.of(
            "insertRecords", "insert",
            "updateRecords", "update",
            "deleteRecords", "delete",
            "upload", "upload",
            "copyFromTableToTable", "upload",
            "delete", "delete",
            "deleteIf", "delete",
            "deleteByPrefix", "delete",
            "writeRows", "Write Batch Into Local File"
    );

    public static final String OTHER_GROUP_NAME = "other";
    public static final String DURATION_MINUTES_FORMAT = "mm:ss.SSS";

    public HumanReadable(ImmutableSet<String> importantMethods) {
        this.importantMethods = importantMethods;
    }

    public Set<String> getImportantMethods() {
        return importantMethods;
    }

    public String humanReadable(PerMinuteMetrics<MirrorDaoDiscreteMetric, MirrorDaoDiscreteMetrics> perMinuteMetrics, Set<String> groups) {
        StringBuilder sb = new StringBuilder();
        for (var entry : perMinuteMetrics.entrySet()) {
            long count = entry.getValue().countDurationsOf(groups);
            long errorCount = entry.getValue().errorsOf(groups);
            Integer minute = entry.getKey();
            HumanReadableUtils.logMinutes(minute, sb).append(": ");

            Duration duration = Duration.between(perMinuteMetrics.getStartedGatheringOn(), perMinuteMetrics.getGatheredOn());
            // Divides by the elapsed whole minutes plus one, capped at the bucket's minute value.
            // For example, gathering for 3m30s gives 4, so a minute-5 bucket with 120 transactions
            // reports 30.00 per minute, while a minute-1 bucket divides by 1.
            long actualMinute = Math.clamp(duration.toMinutes() + 1, 1, minute);
            sb.append(DurationFormatUtils.formatDuration(entry.getValue().averageDurationInMillisOf(groups), DURATION_MINUTES_FORMAT));
            sb.append(" (").append(String.format("%,d transactions, %.2f per minute, %,d errors", count, (double) count / actualMinute, errorCount)).append(")").append("\n");
        }
        return sb.toString();
    }

    public String humanReadableAverages(PerMinuteMetrics<MirrorDaoDiscreteMetric, MirrorDaoDiscreteMetrics> perMinuteMetrics, Set<String> groups) {
        StringBuilder sb = new StringBuilder();
        for (var averageEntry : perMinuteMetrics.entrySet()) {
            sb.append(DurationFormatUtils.formatDuration(averageEntry.getValue().averageDurationInMillisOf(groups), HumanReadable.DURATION_MINUTES_FORMAT));
        }
        return sb.toString();
    }

    /**
     * Puts the important methods present in groups first, in importantMethods order, then the
     * rest, and the LinkedHashSet drops the repeats. For example, important [insertRecords,
     * upload] with groups {foo, upload} gives upload first, then foo.
     */
    public Set<String> sortGroups(Set<String> groups) {
        Set<String> sorted = new LinkedHashSet<>();
        for (var importantMethod : importantMethods) {
            if (groups.contains(importantMethod)) {
                sorted.add(importantMethod);
            }
        }
        sorted.addAll(groups);

        return sorted;
    }

    /**
     * Unknown names are returned unchanged.
     */
    public String getShortMethodName(String methodName) {
        return SHORTENED_METHOD_NAMES.getOrDefault(methodName, methodName);
    }
}
