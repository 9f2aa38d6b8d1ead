/*
 * Node discovery requestor that targets the stats.do page; it is picked when the requested type is
 * STATS.
 */
package com.lordeTia.service.synchronization.validation.performance;

public class StatsNodeDiscoveryRequestor extends PageNodeDiscoveryRequestor {

  private final static String STATS_PAGE_NAME = "stats.do";

  @Override
  public String getTargetName() {
    return STATS_PAGE_NAME;
  }

  @Override
  public boolean supports(NodeDiscoveryRequestorType type) {
    return type == NodeDiscoveryRequestorType.STATS;
  }
}
