/*
 * Immutable snapshot of one cluster node, whose toString builds a one-line summary of type,
 * liveness, scheduler state and last check-in.
 */
package com.lordeTia.service.cluster;

import com.lordeTia.domain.cluster.ClusterNodeType;
import com.lordeTia.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public record ClusterNode(
        Long entityId,
        String clusterNodeId,
        String installationName,
        String quartzId,
        ClusterNodeType type,
        boolean isSchedulerStarted,
        boolean isAlive,
        Date lastCheckIn) {

    @Override
    public String toString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String lastCheckInFormatted = null;
        String duration = null;
        if (lastCheckIn != null) {
            lastCheckInFormatted = format.format(lastCheckIn);
            // Elapsed time is the current time minus lastCheckIn, in milliseconds, passed to
            // DateUtils for formatting. When lastCheckIn is null, both values stay null and print
            // as "-".
            duration = DateUtils.formatDurationAsWeekAndMonths(new Date(new Date().getTime() - lastCheckIn.getTime()).getTime());
        }

        return (installationName + ", type: " + type +
                ", status: " + upDown(isAlive) +
                ", scheduler: " + runningSuspendedDown(isAlive, isSchedulerStarted) +
                ", last check-in: " + prepare(lastCheckInFormatted) + " (" + prepare(duration) + " ago)");
    }

    public String prepare(String value) {
        return Objects.requireNonNullElse(value, "-");
    }

    public String upDown(boolean alive) {
        return alive ? "UP" : "DOWN";
    }

    /**
     * Liveness is checked first, so a dead node reads DOWN even if its scheduler flag is true. An
     * alive node reads RUNNING or SUSPENDED.
     */
    public String runningSuspendedDown(boolean isAlive, boolean isSchedulerStarted) {
        if (!isAlive) {
            return "DOWN";
        }

        if (isSchedulerStarted) {
            return "RUNNING";
        }

        return "SUSPENDED";
    }

}
