/*
 * Does-nothing MirrorDaoMetrics, used by MirrorDaoMetricsPerId as the fallback passed to its
 * holder; getAll returns a new empty container stamped with the current time.
 */
package com.lordeTia.mirrordb.metrics.impl;

import com.lordeTia.mirrordb.metrics.MirrorDaoDiscreteMetrics;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetrics;

import java.time.LocalDateTime;

public class NoopMirrorDaoMetrics implements MirrorDaoMetrics {

  @Override
  public synchronized void add(final Long durationInMillis, final String group) {
    //NOOP
  }

  @Override
  public synchronized void addError(final String group) {
    //NOOP
  }

  @Override
  public synchronized MirrorDaoDiscreteMetrics getAll() {
    return new MirrorDaoDiscreteMetrics(0, LocalDateTime.now());
  }
}
