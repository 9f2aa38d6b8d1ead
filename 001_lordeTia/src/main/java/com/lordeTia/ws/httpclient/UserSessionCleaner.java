/*
 * Clears user sessions, either all or those on the given nodes.
 */
package com.lordeTia.ws.httpclient;

public interface UserSessionCleaner {

	void clearUserSessionsByNodeId(NodeId... brokenNodeIds);

	void clearUserSessions();
}
