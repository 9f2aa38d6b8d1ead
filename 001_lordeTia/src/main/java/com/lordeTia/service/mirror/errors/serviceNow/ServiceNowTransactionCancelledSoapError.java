/*
 * Variant of the transaction-cancelled error that inherits its message arguments from the shared
 * base.
 */
package com.lordeTia.service.mirror.errors.serviceNow;

import com.lordeTia.service.mirror.errors.ErrorCode;

import java.util.Optional;

import org.springframework.context.support.MessageSourceAccessor;

public class ServiceNowTransactionCancelledSoapError extends AbstractServiceNowTransactionCancelledError {

	public ServiceNowTransactionCancelledSoapError(final ErrorCode errorCode, final MessageSourceAccessor messageSourceAccessor) {
		super(errorCode, messageSourceAccessor);
	}

	@Override
	public boolean isThisError(final Optional<ErrorCode> errorCode, final String rawMessage, final Throwable t) {
		// A match rests only on "Transaction cancelled" appearing in the raw message; the error
		// code and throwable are never checked.
		return rawMessage != null && rawMessage.contains("Transaction cancelled");
	}
}
