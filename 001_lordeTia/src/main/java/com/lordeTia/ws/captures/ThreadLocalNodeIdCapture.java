/*
 * Holds a node ID per thread; capture always clears it, while cleanup clears it only while cleanup
 * is enabled, which is the initial state.
 */
package com.lordeTia.ws.captures;

import com.lordeTia.ws.httpclient.NodeId;

public class ThreadLocalNodeIdCapture implements Capture<NodeId>
{
	private final ThreadLocal<NodeId> nodeId;
	/**
	 * A plain field, not per thread: disabling it stops cleanup on every thread that uses this
	 * instance.
	 */
	private boolean cleanupEnabled = true;

	public ThreadLocalNodeIdCapture()
	{
		nodeId = new ThreadLocal<>();
	}

	@Override
	public void capture()
	{
		nodeId.remove();
	}

	@Override
	public void cleanup()
	{
		if (cleanupEnabled)
			nodeId.remove();
	}

	@Override
	public NodeId get()
	{
		return nodeId.get();
	}

	@Override
	public void set( NodeId nodeId )
	{
		this.nodeId.set( nodeId );
	}

	public void enableCleanup()
	{
		this.cleanupEnabled = true;
	}

	public void disableCleanup()
	{
		this.cleanupEnabled = false;
	}
}
