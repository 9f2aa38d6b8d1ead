/*
 * Sends one discovery request to a named target; implementations are keyed by
 * NodeDiscoveryRequestorType.
 */
package com.lordeTia.service.synchronization.validation.performance;

import com.lordeTia.service.strategy.GenericStrategy;

public interface NodeDiscoveryRequestor extends GenericStrategy<NodeDiscoveryRequestorType> {
    void sendRequestAndReceiveResponse();
    String getTargetName();
}
