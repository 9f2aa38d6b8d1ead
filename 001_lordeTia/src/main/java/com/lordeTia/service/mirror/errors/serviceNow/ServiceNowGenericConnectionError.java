/*
 * Reports a general ServiceNow connection failure; matching is left to AbstractError.
 */
package com.lordeTia.service.mirror.errors.serviceNow;

import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import org.springframework.context.support.MessageSourceAccessor;

public class ServiceNowGenericConnectionError extends AbstractError {

	public ServiceNowGenericConnectionError(final MessageSourceAccessor messageSourceAccessor) {
		super(ErrorCode.SERVICE_NOW_GENERIC_CONNECTION_ISSUE, messageSourceAccessor);
	}

	/**
	 * The ServiceNow settings URL comes first, and the raw message is passed through unchanged as
	 * the second argument.
	 */
	@Override
	public Object[] getMessageArgs(final String rawMessage, final Exception e) {
		return new Object[] {DynamicValue.urlOfServiceNowSettings(), rawMessage};
	}
}
