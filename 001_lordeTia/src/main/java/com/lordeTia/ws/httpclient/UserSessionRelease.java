/*
 * Immutable value carrying only a node id, as returned by UserSessionSelector.release.
 */
package com.lordeTia.ws.httpclient;

public class UserSessionRelease {

    private final NodeId nodeId;

    public UserSessionRelease(final NodeId nodeId) {
        this.nodeId = nodeId;
    }

    public NodeId getNodeId() {
        return nodeId;
    }
}
