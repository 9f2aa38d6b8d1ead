/*
 * Collector for both MirrorDaoMetrics and IdTrackingMetrics that drops every sample and ignores
 * init and clean.
 */
package com.lordeTia.mirrordb.metrics.impl;

import com.lordeTia.metrics.IdTrackingMetrics;
import com.lordeTia.mirrordb.metrics.MirrorDaoDiscreteMetrics;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetrics;

import java.time.LocalDateTime;

public class MirrorDaoMetricsNoop implements MirrorDaoMetrics, IdTrackingMetrics {

  @Override
  public void add(final Long durationInMillis, final String group) {
    //NOOP
  }

  @Override
  public void addError(final String group) {
    //NOOP
  }

  @Override
  public MirrorDaoDiscreteMetrics getAll() {
    // Each call builds a fresh empty container of capacity 0 whose start time is the moment of the
    // call.
    return new MirrorDaoDiscreteMetrics(0, LocalDateTime.now());
  }

  @Override
  public void init() {
    //NOOP
  }

  @Override
  public void clean() {
    //NOOP
  }
}
