/*
 * Per-run context for the performance chain; it adds the node count that discovery finds on the
 * ServiceNow instance.
 */
package com.lordeTia.service.synchronization.validation.performance;

import com.lordeTia.service.synchronization.validation.chain.tester.TesterContext;

public class PerformanceTesterContext extends TesterContext<PerformanceInfo> {

  /**
   * Stays null until NodeCountValidatingCommand stores its discovery result; later steps treat
   * null as "no discovered count".
   */
  private Integer nodeCountInServiceNow;

  public PerformanceTesterContext(PerformanceInfo input, int stepsCount) {
    super(input, stepsCount);
  }

  public Integer getNodeCountInServiceNow() {
    return nodeCountInServiceNow;
  }

  public void setNodeCountInServiceNow(Integer nodeCountInServiceNow) {
    this.nodeCountInServiceNow = nodeCountInServiceNow;
  }
}
