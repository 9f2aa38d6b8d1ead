/*
 * Keeps a Long server time per thread, cleared by both capture and cleanup; get gives null before
 * set on that thread.
 */
package com.lordeTia.ws.captures;

import org.springframework.stereotype.Component;

@Component
public class ServerTimeCapture implements Capture<Long>
{
	/**
	 * Static, so shared by all instances.
	 */
	private static final ThreadLocal<Long> serverTime = new ThreadLocal<>();

	@Override
	public void capture()
	{
		serverTime.remove();
	}

	@Override
	public void cleanup()
	{
		serverTime.remove();
	}

	@Override
	public Long get()
	{
		return serverTime.get();
	}

	@Override
	public void set( Long value )
	{
		serverTime.set( value );
	}
}
