/*
 * Records timings and errors into DiscreteMetricSlots, choosing the slot from the clock at each
 * call, and hands out a snapshot of all slots on demand. All three public methods lock this
 * instance, so a snapshot never sees a slot in the middle of an addition.
 */
package com.lordeTia.mirrordb.metrics.impl;

import com.lordeTia.metrics.DiscreteMetricFactory;
import com.lordeTia.metrics.DiscreteMetricSlots;
import com.lordeTia.mirrordb.metrics.MirrorDaoDiscreteMetric;
import com.lordeTia.mirrordb.metrics.MirrorDaoDiscreteMetrics;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetrics;

import java.time.LocalDateTime;
import java.util.List;

public class MirrorDaoMetricsImpl implements MirrorDaoMetrics {


  private final DiscreteMetricSlots<MirrorDaoDiscreteMetric> discreteMetrics;

  public MirrorDaoMetricsImpl() {
    this.discreteMetrics = new DiscreteMetricSlots<>(new MirrorDaoDiscreteMetricsFactory());
  }

  @Override
  public synchronized void add(final Long durationInMillis, final String group) {
    prepareAndGetSlotForAddition().add(durationInMillis, group);
  }

  @Override
  public synchronized void addError(final String group) {
    prepareAndGetSlotForAddition().addError(group);
  }

  @Override
  public synchronized MirrorDaoDiscreteMetrics getAll() {

    final List<MirrorDaoDiscreteMetric> list = discreteMetrics.getMetrics();
    final MirrorDaoDiscreteMetrics metrics = new MirrorDaoDiscreteMetrics(list.size(), discreteMetrics.getStartedOn());

    for (final MirrorDaoDiscreteMetric metric : list) {
      // The container receives what copy() returns for each metric rather than the slot objects
      // held by discreteMetrics.
      metrics.add(metric.copy());
    }
    return metrics;
  }

  private MirrorDaoDiscreteMetric prepareAndGetSlotForAddition() {
    final LocalDateTime now = LocalDateTime.now();
    return discreteMetrics.prepareAndGetSlotForAddition(now);
  }

  /**
   * Tells DiscreteMetricSlots how to build slots; createArray fills every index, so a size of 3
   * yields three separate metrics sharing one creation time, a size of 0 gives an empty array, and
   * a negative size throws NegativeArraySizeException.
   */
  public static class MirrorDaoDiscreteMetricsFactory
      implements
      DiscreteMetricFactory<MirrorDaoDiscreteMetric> {

    @Override
    public MirrorDaoDiscreteMetric create(final LocalDateTime updatedOn) {
      return new MirrorDaoDiscreteMetric(updatedOn);
    }

    @Override
    public MirrorDaoDiscreteMetric[] createArray(final int size, final LocalDateTime createdTime) {
      final MirrorDaoDiscreteMetric[] discreteMetrics = new MirrorDaoDiscreteMetric[size];
      for (int i = 0; i < size; i++) {
        discreteMetrics[i] = create(createdTime);
      }
      return discreteMetrics;

    }
  }

}
