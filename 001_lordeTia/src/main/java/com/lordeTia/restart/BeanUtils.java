/*
 * Tells whether a Spring context is still open by running a probe callback.
 */
package com.lordeTia.restart;

import com.lordeTia.util.lang.ExceptionUtils;

public class BeanUtils {

	private BeanUtils() {}

	public static boolean isApplicationContextActive(Runnable test) {
		try {
			test.run();
			return true;
		} catch (IllegalStateException ise) {
			// Only this closed-factory message means inactive; any other IllegalStateException
			// propagates.
			if (ExceptionUtils.getMessage(ise).contains("BeanFactory not initialized or already closed")) {
				return false;
			} else {
				throw ise;
			}
		}
	}
}
