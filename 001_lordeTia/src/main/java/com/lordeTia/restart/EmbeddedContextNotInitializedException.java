/*
 * Thrown by EmbeddedContextHolder.getBean when a creation attempt left no embedded context.
 */
package com.lordeTia.restart;

import com.lordeTia.service.LordeTiaException;

public class EmbeddedContextNotInitializedException extends LordeTiaException {

	public EmbeddedContextNotInitializedException(String message) {
		super(message);
	}
}
