/*
 * Fans each timing and each error out to every MirrorDaoMetrics bean that Spring injects as a
 * list, so one call records into all of those collectors in list order.
 */
package com.lordeTia.mirrordb.metrics.impl;

import com.lordeTia.mirrordb.metrics.MirrorDaoMetrics;
import com.lordeTia.mirrordb.metrics.MirrorDaoMetricsAdder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(MirrorDaoMetricsAdderImpl.BEAN_NAME)
public class MirrorDaoMetricsAdderImpl implements MirrorDaoMetricsAdder {

  public static final String BEAN_NAME = "mirrorDaoMetricsAdder";

  @Autowired
  private List<MirrorDaoMetrics> mirrorDaoMetricsList;

  @Override
  public void add(final Long durationInMillis, final String group) {
    // If one collector throws, forEach stops there and the later collectors in the list miss this
    // sample.
    mirrorDaoMetricsList.forEach(it -> it.add(durationInMillis, group));
  }

  @Override
  public void addError(final String group) {
    mirrorDaoMetricsList.forEach(it -> it.addError(group));
  }


}
