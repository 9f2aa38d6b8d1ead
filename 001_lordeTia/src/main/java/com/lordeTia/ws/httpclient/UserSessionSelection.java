/*
 * Immutable holder tying a slot, a user session context and a node id together, as returned by
 * UserSessionSelector.select and passed back to its release method.
 */
package com.lordeTia.ws.httpclient;

public class UserSessionSelection {

    private final Slot slot;
    private final UserSessionContext userSessionContext;
    private final NodeId nodeId;

    public UserSessionSelection(final Slot slot, final UserSessionContext userSessionContext, final NodeId nodeId) {
        this.slot = slot;
        this.userSessionContext = userSessionContext;
        this.nodeId = nodeId;
    }

    public Slot getSlot() {
        return slot;
    }

    public UserSessionContext getUserSessionContext() {
        return userSessionContext;
    }

    public NodeId getNodeId() {
        return nodeId;
    }
}
