package com.lordeTia.ws.httpclient;

/**
 * Representing mapping of two indices on clone:
 * node's slot index and session's slot index on that node, relative to appropriate nodeSlots.
 */
public class Slot {

	/**
	 * Both indices are positions into the corresponding nodeSlots, not node or session ids.
	 */
	private final int nodeSlotIdx;
	private final int sessionSlotIdx;

	public Slot(int nodeSlotIdx, int sessionSlotIdx) {
		this.nodeSlotIdx = nodeSlotIdx;
		this.sessionSlotIdx = sessionSlotIdx;
	}

	public int getNodeSlotIdx() {
		return nodeSlotIdx;
	}

	public int getSessionSlotIdx() {
		return sessionSlotIdx;
	}

	@Override
	public String toString() {
		// The text is "node.session", so Slot(2, 0) prints "2.0".
		return nodeSlotIdx + "." + sessionSlotIdx;
	}
}
