/*
 * Holds one HTTP response code per thread; capture and cleanup both clear it, so get returns null
 * until set is called on that thread.
 */
package com.lordeTia.ws.captures;

import org.springframework.stereotype.Component;

@Component
public class HttpResponseCodeCapture implements Capture<Integer>
{
	/**
	 * Static, so every instance shares the same per-thread value.
	 */
	private static final ThreadLocal<Integer> httpResponseCode = new ThreadLocal<>();

	@Override
	public void capture()
	{
		httpResponseCode.remove();
	}

	@Override
	public void cleanup()
	{
		httpResponseCode.remove();
	}

	@Override
	public Integer get()
	{
		return httpResponseCode.get();
	}

	@Override
	public void set( Integer code )
	{
		httpResponseCode.set( code );
	}
}
