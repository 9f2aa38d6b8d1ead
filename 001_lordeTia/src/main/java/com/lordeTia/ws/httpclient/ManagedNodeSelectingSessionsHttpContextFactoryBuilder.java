/*
 * Builds the session-selecting context factory from session pools and a node-id provider, and
 * reports the selector's current state as text.
 */
package com.lordeTia.ws.httpclient;

public interface ManagedNodeSelectingSessionsHttpContextFactoryBuilder {
    ManagedNodeSelectingSessionsHttpContextFactory build(UserSessionPools userSessionPools, NodeIdProvider nodeIdProvider);

    String getCurrentState();
}
