/*
 * Maps a window length in minutes to the metrics in that window, in the order the windows were
 * added. It also keeps when gathering began and when the windows were cut.
 */
package com.lordeTia.metrics;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;

public class PerMinuteMetrics<DM extends DiscreteMetric, DMC extends DiscreteMetrics<DM, DMC>> extends LinkedHashMap<Integer, DMC> {

    private final LocalDateTime startedGatheringOn;
    /**
     * The moment each window was measured back from.
     */
    private final LocalDateTime gatheredOn;

    public PerMinuteMetrics(LocalDateTime startedGatheringOn, LocalDateTime gatheredOn) {
        this.startedGatheringOn = startedGatheringOn;
        this.gatheredOn = gatheredOn;
    }

    public LocalDateTime getStartedGatheringOn() {
        return startedGatheringOn;
    }

    public LocalDateTime getGatheredOn() {
        return gatheredOn;
    }
}
