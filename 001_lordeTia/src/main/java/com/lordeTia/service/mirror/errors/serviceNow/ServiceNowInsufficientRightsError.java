/*
 * Detects ServiceNow refusing a query for lack of permissions, and reports the object name as the
 * only message argument.
 */
package com.lordeTia.service.mirror.errors.serviceNow;

import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import java.util.Optional;

import org.springframework.context.support.MessageSourceAccessor;

public class ServiceNowInsufficientRightsError extends AbstractError {

	public ServiceNowInsufficientRightsError(final MessageSourceAccessor messageSourceAccessor) {
		super(ErrorCode.SERVICE_NOW_INSUFFICIENT_RIGHTS, messageSourceAccessor);
	}

	@Override
	public boolean isThisError(final Optional<ErrorCode> errorCode, final String rawMessage, final Throwable t) {
		// The ServiceNow response text is consulted only when AbstractError's own check fails, and
		// the null test keeps a missing message from throwing.
		return super.isThisError(errorCode, rawMessage, t) || rawMessage != null && rawMessage.contains("Insufficient rights to query records");
	}

	@Override
	public Object[] getMessageArgs(final String rawMessage, final Exception e) {
		return new Object[] {DynamicValue.objectName()};
	}

}
