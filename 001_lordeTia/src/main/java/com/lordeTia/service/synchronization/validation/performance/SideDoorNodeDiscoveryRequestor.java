/*
 * Node discovery requestor that targets the side_door.do page; it is picked when the requested
 * type is SIDE_DOOR.
 */
package com.lordeTia.service.synchronization.validation.performance;

public class SideDoorNodeDiscoveryRequestor extends PageNodeDiscoveryRequestor {

  private final static String PAGE_NAME = "side_door.do";

  @Override
  public String getTargetName() {
    return PAGE_NAME;
  }

  @Override
  public boolean supports(NodeDiscoveryRequestorType type) {
    return type == NodeDiscoveryRequestorType.SIDE_DOOR;
  }
}
