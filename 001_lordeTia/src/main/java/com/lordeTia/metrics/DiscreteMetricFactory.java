/*
 * Builds single metrics, or pre-filled arrays sharing one timestamp.
 */
package com.lordeTia.metrics;

import java.time.LocalDateTime;

public interface DiscreteMetricFactory<T extends DiscreteMetric> {
    T create(LocalDateTime updatedOn);

    T[] createArray(int slots, LocalDateTime updatedOn);
}
