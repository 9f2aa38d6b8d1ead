package com.lordeTia.ws.captures;

/**
 * Capture describes capturing of any (internal) data. Capturing works with thread local storages and thus there is
 * quite big necessity of cleaning. That any capture should be carefully handled and if not, can cause serving of
 * wrong data or an OutOfMemoryError in the worst case.
 * @param <T> type of capture
 */
public interface Capture<T>
{
	/**
	 * Captures the data and cleans any captures.
	 */
	void capture();

	/**
	 * Cleans the captured data.
	 */
	void cleanup();

	/**
	 * Sets the captured value.
	 * @param value captured value
	 */
	void set( T value  );

	/**
	 * Gets the captured value.
	 * @return captured value
	 */
	T get();
}
