/*
 * Keeps a records count per thread; capture and cleanup each remove it, so get yields null until
 * set is called on the same thread.
 */
package com.lordeTia.ws.captures;

import org.springframework.stereotype.Component;

@Component
public class RecordsCountCapture implements Capture<Integer>
{
	/**
	 * An instance field, so two instances of this class keep separate values for one thread.
	 */
	private final ThreadLocal<Integer> recordsCount;

	public RecordsCountCapture()
	{
		recordsCount = new ThreadLocal<>();
	}

	@Override
	public void capture()
	{
		recordsCount.remove();
	}

	@Override
	public void cleanup()
	{
		recordsCount.remove();
	}

	@Override
	public void set( Integer value )
	{
		recordsCount.set( value );
	}

	@Override
	public Integer get()
	{
		return recordsCount.get();
	}
}
