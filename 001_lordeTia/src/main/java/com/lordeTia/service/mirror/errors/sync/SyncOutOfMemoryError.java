/*
 * Recognizes a sync that ran out of memory. It matches through the base class check, or when
 * ExceptionUtils finds an OutOfMemoryError in the given throwable.
 */
package com.lordeTia.service.mirror.errors.sync;

import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import java.util.Optional;

import org.springframework.context.support.MessageSourceAccessor;

public class SyncOutOfMemoryError extends AbstractError {

	public SyncOutOfMemoryError(MessageSourceAccessor messageSourceAccessor) {
		super(ErrorCode.SYNC_OUT_OF_MEMORY, messageSourceAccessor);
	}

	@Override
	public boolean isThisError(Optional<ErrorCode> errorCode, String rawMessage, Throwable t) {
		return super.isThisError(errorCode, rawMessage, t)
				|| ExceptionUtils.findExceptionByType(t, OutOfMemoryError.class) != null;
	}
	
	@Override
	public Object[] getMessageArgs(String rawMessage, Exception e) {
		// Unlike the other sync errors here, the message gets one argument, taken from
		// DynamicValue.docsIncreaseMemory().
		return new Object[] { DynamicValue.docsIncreaseMemory() };
	}

}
