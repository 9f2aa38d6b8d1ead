/*
 * Adds nothing to the shared base: it takes its code from the caller and inherits both matching
 * and arguments.
 */
package com.lordeTia.service.mirror.errors.serviceNow;

import com.lordeTia.service.mirror.errors.ErrorCode;

import org.springframework.context.support.MessageSourceAccessor;

public class ServiceNowRestTransactionCancelledError extends AbstractServiceNowTransactionCancelledError {

	public ServiceNowRestTransactionCancelledError(final ErrorCode errorCode, final MessageSourceAccessor messageSourceAccessor) {
		super(errorCode, messageSourceAccessor);
	}
}
