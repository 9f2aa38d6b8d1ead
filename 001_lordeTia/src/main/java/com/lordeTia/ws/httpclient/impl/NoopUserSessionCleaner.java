/*
 * Implements UserSessionCleaner with both methods left empty, so requests to clear sessions have
 * no effect.
 */
package com.lordeTia.ws.httpclient.impl;

import com.lordeTia.ws.httpclient.NodeId;
import com.lordeTia.ws.httpclient.UserSessionCleaner;

public class NoopUserSessionCleaner implements UserSessionCleaner {

	@Override
	public void clearUserSessionsByNodeId(NodeId... nodeIdsToClear) {
	}

	@Override
	public void clearUserSessions() {
	}

}
