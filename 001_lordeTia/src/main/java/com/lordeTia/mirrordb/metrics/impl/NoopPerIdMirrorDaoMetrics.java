/*
 * PerIdMirrorDaoMetrics that keeps no per-id state: init and clean do nothing, samples are
 * dropped, and each getAll returns a new zero-capacity container stamped with the call time.
 */
package com.lordeTia.mirrordb.metrics.impl;

import com.lordeTia.mirrordb.metrics.MirrorDaoDiscreteMetrics;
import com.lordeTia.mirrordb.metrics.PerIdMirrorDaoMetrics;

import java.time.LocalDateTime;

public class NoopPerIdMirrorDaoMetrics implements PerIdMirrorDaoMetrics {

  @Override
  public void init() {
    //NOOP
  }

  @Override
  public void clean() {
    //NOOP
  }

  @Override
  public MirrorDaoDiscreteMetrics getAll() {
    return new MirrorDaoDiscreteMetrics(0, LocalDateTime.now());
  }

  @Override
  public void add(final Long durationInMillis, final String group) {
    //NOOP
  }

  @Override
  public void addError(final String group) {
    //NOOP
  }
}
