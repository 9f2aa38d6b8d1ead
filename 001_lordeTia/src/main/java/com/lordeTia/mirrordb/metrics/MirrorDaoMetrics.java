/*
 * Adds retrieval of all gathered discrete metrics to the recording interface.
 */
package com.lordeTia.mirrordb.metrics;

public interface MirrorDaoMetrics extends MirrorDaoMetricsAdder {

    MirrorDaoDiscreteMetrics getAll();

}
