/*
 * Recognizes a sync stopped by the user. Besides the base class match, any throwable in which
 * ExceptionUtils finds an InterruptedJobException counts as this error; the interruption checkers
 * throw that exception.
 */
package com.lordeTia.service.mirror.errors.sync;

import com.lordeTia.service.mirror.InterruptedJobException;
import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.util.lang.ExceptionUtils;

import java.util.Optional;

import org.springframework.context.support.MessageSourceAccessor;

public class SyncManuallyInterruptedError extends AbstractError {

	public SyncManuallyInterruptedError(MessageSourceAccessor messageSourceAccessor) {
		super(ErrorCode.SYNC_INTERRUPTED_BY_USER, messageSourceAccessor);
	}
	
	@Override
	public boolean isThisError(Optional<ErrorCode> errorCode, String rawMessage, Throwable t) {
		// A non-null result means the interruption was found inside t, so a wrapped interruption
		// still maps to this error code.
		return super.isThisError(errorCode, rawMessage, t)
				|| ExceptionUtils.findExceptionByType(t, InterruptedJobException.class) != null;
	}

	@Override
	public Object[] getMessageArgs(String rawMessage, Exception e) {
		return new Object[0];
	}
	
}
