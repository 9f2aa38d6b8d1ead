/*
 * Represents the fast-diff record-counting misconfiguration error code. It keeps the base class
 * matching unchanged and supplies an empty message argument array.
 */
package com.lordeTia.service.mirror.errors.sync;

import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;

import org.springframework.context.support.MessageSourceAccessor;

public class MisconfigurationFastDiffCountingDisabledError extends AbstractError {

	public MisconfigurationFastDiffCountingDisabledError(MessageSourceAccessor messageSourceAccessor) {
		super(ErrorCode.SYNC_MISCONFIGURATION_FAST_DIFF_COUNT_RECORDS_DISABLED, messageSourceAccessor);
	}

	@Override
	public Object[] getMessageArgs(String rawMessage, Exception e) {
		return new Object[0];
	}
	
}
