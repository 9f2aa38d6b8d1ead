package com.lordeTia.metrics;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * Group of discrete metrics stored in the list.
 * This object is filled only when reporting is required out of the countable structure.
 * Should be discarded when all reports are created as this can be occupying a lot of memory.
 * </p>
 */
public abstract class DiscreteMetrics<DM extends DiscreteMetric, DMC extends DiscreteMetrics<DM, DMC>> extends ArrayList<DM> {

    final LocalDateTime startedGatheringOn;

    public DiscreteMetrics(Collection<DM> c, LocalDateTime startedGatheringOn) {
        super(c);
        this.startedGatheringOn = startedGatheringOn;
    }

    public DiscreteMetrics(int initialSize, LocalDateTime startedGatheringOn) {
        super(initialSize);
        this.startedGatheringOn = startedGatheringOn;
    }

    /**
     * Count values for last x minutes within this metrics from given date-time.
     * Returns the map of indentifiers with count value for dedicated durations.
     *
     * @return LinkedHashMap with identifier by minutes. So the mapping has the same order as was used in the 'lastMinutes' parameter.
     */
    public PerMinuteMetrics<DM, DMC> getSeveralLastMinutes(LocalDateTime now, int... lastMinutes) {
        // Each window length becomes one key in request order. A repeated length overwrites its
        // earlier value but keeps its first position. An empty argument list gives an empty map.
        PerMinuteMetrics<DM, DMC> durationMetricsMap = new PerMinuteMetrics<>(startedGatheringOn, now);
        for (int minutes : lastMinutes) {
            LocalDateTime since = now.minusMinutes(minutes);
            List<DM> lastMinutesMetrics = new LinkedList<>();
            for (DM discreteMetric : this) {
                // The comparison is strict, so a metric stamped exactly at 'since' is excluded.
                // Every window rescans the whole list.
                if (discreteMetric.getUpdatedOn().isAfter(since)) {
                    lastMinutesMetrics.add(discreteMetric);
                }
            }
            // The subset keeps the original gathering start, not 'since'.
            DMC discreteMetrics = createDiscreteMetrics(lastMinutesMetrics, startedGatheringOn);
            durationMetricsMap.put(minutes, discreteMetrics);
        }
        return durationMetricsMap;
    }

    /**
     * Provides new instance of the object.
     * Used to get the correct implementation for reporting.
     */
    protected abstract DMC createDiscreteMetrics(Collection<DM> c, LocalDateTime startedGatheringOn);

}
