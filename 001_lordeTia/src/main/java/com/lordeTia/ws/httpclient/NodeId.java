/*
 * Wraps an optional node identifier string where null means unknown; equality and hash code follow
 * the string, so any NodeId built from null equals UNKNOWN_NODE_ID and prints as unknown.
 */
package com.lordeTia.ws.httpclient;

import java.util.Objects;

public class NodeId {

	public static final NodeId UNKNOWN_NODE_ID = new NodeId(null);

	private final String nodeId;

	public NodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public boolean isUnknown() {
		return nodeId == null;
	}

	@Override
	public String toString() {
		if (nodeId == null)
			return "unknown";
		else
			return nodeId;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;

		if (o instanceof NodeId other) {
			if (nodeId == null && other == null)
				return true;
			else
				return Objects.equals(nodeId, other.nodeId);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return nodeId != null ? nodeId.hashCode() : 0;
	}
}
