/*
 * Overrides only argument building and returns an empty array. Recognition of this failure comes
 * from the inherited isThisError, which this class does not change.
 */
package com.lordeTia.service.mirror.errors.sync;

import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * Reported under SYNC_LORDETIA_STOPPED, and its message takes no arguments.
 */
public class SyncLordeTiaRestartedError extends AbstractError {

	public SyncLordeTiaRestartedError(MessageSourceAccessor messageSourceAccessor) {
		super(ErrorCode.SYNC_LORDETIA_STOPPED, messageSourceAccessor);
	}

	@Override
	public Object[] getMessageArgs(String rawMessage, Exception e) {
		return new Object[0];
	}
	
}
