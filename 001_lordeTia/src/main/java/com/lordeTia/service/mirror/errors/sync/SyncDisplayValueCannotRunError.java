/*
 * Represents the display-value-cannot-run sync error code. Matching is left entirely to the base
 * class, and the message receives an empty argument array.
 */
package com.lordeTia.service.mirror.errors.sync;

import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;

import org.springframework.context.support.MessageSourceAccessor;

public class SyncDisplayValueCannotRunError extends AbstractError {

	public SyncDisplayValueCannotRunError(MessageSourceAccessor messageSourceAccessor) {
		super(ErrorCode.SYNC_DISPLAY_VALUE_CANNOT_RUN, messageSourceAccessor);
	}

	@Override
	public Object[] getMessageArgs(String rawMessage, Exception e) {
		return new Object[0];
	}
	
}
