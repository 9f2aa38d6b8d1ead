/*
 * Keys that select a node discovery requestor implementation.
 */
package com.lordeTia.service.synchronization.validation.performance;

public enum  NodeDiscoveryRequestorType {
    TABLE,
    STATS,
    SIDE_DOOR
}
