/*
 * Routes timings, errors and snapshots to whatever MirrorDaoMetrics PerIdMetricsHolder returns,
 * with holder entries built from MirrorDaoMetricsImpl once init is called and dropped on clean.
 * One shared NoopMirrorDaoMetrics instance is handed to the holder alongside the job data holder.
 */
package com.lordeTia.mirrordb.metrics.impl;

import com.lordeTia.metrics.PerIdMetricsHolder;
import com.lordeTia.mirrordb.metrics.MirrorDaoDiscreteMetrics;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetrics;
import com.lordeTia.mirrordb.metrics.PerIdMirrorDaoMetrics;
import com.lordeTia.service.mirror.MirrorJobDataHolder;

public class MirrorDaoMetricsPerId implements PerIdMirrorDaoMetrics {

  private static final MirrorDaoMetrics NOOP_MIRROR_DAO_METRICS = new NoopMirrorDaoMetrics();
  private final PerIdMetricsHolder<MirrorDaoMetrics> perIdMetricsHolder;

  public MirrorDaoMetricsPerId(final MirrorJobDataHolder mirrorJobDataHolder) {
    perIdMetricsHolder = new PerIdMetricsHolder<>(mirrorJobDataHolder, NOOP_MIRROR_DAO_METRICS);
  }

  @Override
  public synchronized void add(final Long durationInMillis, final String group) {
    perIdMetricsHolder.get().add(durationInMillis, group);
  }

  @Override
  public synchronized void addError(final String group) {
    perIdMetricsHolder.get().addError(group);
  }

  @Override
  public synchronized MirrorDaoDiscreteMetrics getAll() {
    return perIdMetricsHolder.get().getAll();
  }

  @Override
  public void init() {
    // Each time the holder invokes this constructor reference, it gets a new MirrorDaoMetricsImpl.
    perIdMetricsHolder.init(MirrorDaoMetricsImpl::new);
  }

  @Override
  public void clean() {
    perIdMetricsHolder.cleanup();
  }
}
