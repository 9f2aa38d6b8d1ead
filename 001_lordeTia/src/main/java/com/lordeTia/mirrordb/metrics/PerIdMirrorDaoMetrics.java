/*
 * Combines the DAO metrics store with IdTrackingMetrics in one type.
 */
package com.lordeTia.mirrordb.metrics;

import com.lordeTia.metrics.IdTrackingMetrics;

public interface PerIdMirrorDaoMetrics extends MirrorDaoMetrics, IdTrackingMetrics {
}
