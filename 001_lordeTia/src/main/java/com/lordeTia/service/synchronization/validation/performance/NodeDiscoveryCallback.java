/*
 * No-op hooks called before each discovery request and after its response; subclasses override
 * only what they need.
 */
package com.lordeTia.service.synchronization.validation.performance;

import com.lordeTia.ws.httpclient.NodeId;

public class NodeDiscoveryCallback {
    public void beforeRequestSent(int attempt, String targetName) {
    }

    public void afterResponseReceived(int attempt, NodeId nodeId, String targetName) {
    }
}
