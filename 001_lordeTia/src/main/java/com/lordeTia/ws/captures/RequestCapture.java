/*
 * Keeps the current thread's request object; capture and cleanup each remove it, and get returns
 * null until set is called on the same thread.
 */
package com.lordeTia.ws.captures;

import com.lordeTia.ws.requests.AbstractRequest;

import org.springframework.stereotype.Component;

@Component
public class RequestCapture implements Capture<AbstractRequest>
{
	/**
	 * Static: all instances read and write the same per-thread slot.
	 */
	private static final ThreadLocal<AbstractRequest> requestType = new ThreadLocal<>();

	@Override
	public void capture()
	{
		requestType.remove();
	}

	@Override
	public void cleanup()
	{
		requestType.remove();
	}

	@Override
	public AbstractRequest get()
	{
		return requestType.get();
	}

	@Override
	public void set( AbstractRequest value )
	{
		requestType.set( value );
	}
}
