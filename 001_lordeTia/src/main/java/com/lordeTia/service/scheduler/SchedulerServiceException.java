package com.lordeTia.service.scheduler;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.ResolvableMessageContext;

/**
 * Unchecked failure of the synchronization scheduler; carries a message and cause, or a
 * resolvable message context for the user.
 */
@SuppressWarnings("serial")
public class SchedulerServiceException extends LordeTiaException {

	public SchedulerServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public SchedulerServiceException(ResolvableMessageContext messageContext) {
		super(messageContext);
	}
}
