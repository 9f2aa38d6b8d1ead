/*
 * Wraps another UserSessionSelector and records node ids as sessions are used. After the
 * delegate's select, the selected session's node id is stored in the request capture. After
 * release, the node id reported by the release is stored in the response capture. Selections and
 * releases are returned unchanged.
 */
package com.lordeTia.ws.httpclient.impl;

import com.lordeTia.ws.captures.Capture;
import com.lordeTia.ws.httpclient.NodeId;
import com.lordeTia.ws.httpclient.UserSessionRelease;
import com.lordeTia.ws.httpclient.UserSessionSelection;
import com.lordeTia.ws.httpclient.UserSessionSelector;

public class NodeIdCapturingUserSessionSelector implements UserSessionSelector {

	private final UserSessionSelector selector;
	private final Capture<NodeId> requestNodeIdCapture;
	private final Capture<NodeId> responseNodeIdCapture;

	public NodeIdCapturingUserSessionSelector(
			UserSessionSelector selector,
			Capture<NodeId> requestNodeIdCapture,
			Capture<NodeId> responseNodeIdCapture
	) {
		this.selector = selector;
		this.requestNodeIdCapture = requestNodeIdCapture;
		this.responseNodeIdCapture = responseNodeIdCapture;
	}

	@Override
	public UserSessionSelection select() {
		UserSessionSelection selection = selector.select();
		// The capture is set only after the delegate returns, so a failing select records nothing.
		requestNodeIdCapture.set(selection.getNodeId());
		return selection;
	}

	@Override
	public UserSessionRelease release(UserSessionSelection userSessionSelection) {
		UserSessionRelease release = selector.release(userSessionSelection);
		// Stores the node seen at release time, which can differ from the one captured at
		// selection.
		responseNodeIdCapture.set(release.getNodeId());
		return release;
	}

	@Override
	public String toString() {
		// Delegates so logs show the wrapped selector's session summary.
		return selector.toString();
	}
}
