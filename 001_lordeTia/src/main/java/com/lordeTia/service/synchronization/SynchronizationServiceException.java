/*
 * Thrown for synchronization service failures. Each constructor hands its argument unchanged to
 * LordeTiaException: a plain message, a cause, or a resolvable message context.
 */
package com.lordeTia.service.synchronization;

import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.LordeTiaException;

public class SynchronizationServiceException extends LordeTiaException {

	public SynchronizationServiceException() {
		super();
	}

	public SynchronizationServiceException(String message) {
		super(message);
	}

	public SynchronizationServiceException(Throwable ex) {
		super(ex);
	}

	public SynchronizationServiceException(ResolvableMessageContext messageContext) {
		super(messageContext);
	}
}
