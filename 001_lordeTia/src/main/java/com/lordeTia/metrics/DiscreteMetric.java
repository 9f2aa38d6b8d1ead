/*
 * A timestamped metric sample that can be re-stamped and duplicated.
 */
package com.lordeTia.metrics;

import java.time.LocalDateTime;

public interface DiscreteMetric {

    LocalDateTime getUpdatedOn();

    void setUpdatedOn(LocalDateTime updatedOn);

    DiscreteMetric copy();

}
