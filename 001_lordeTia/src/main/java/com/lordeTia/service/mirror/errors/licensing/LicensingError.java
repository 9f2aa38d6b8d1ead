/*
 * Ties the caller's error code to a message with one argument, the license settings URL from
 * DynamicValue; matching is left to AbstractError.
 */
package com.lordeTia.service.mirror.errors.licensing;

import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import org.springframework.context.support.MessageSourceAccessor;

public class LicensingError extends AbstractError {

	public LicensingError(final MessageSourceAccessor messageSourceAccessor, final ErrorCode errorCode) {
		super(errorCode, messageSourceAccessor);
	}

	/**
	 * The raw message and exception are ignored, so the argument never varies.
	 */
	@Override
	public Object[] getMessageArgs(final String rawMessage, final Exception e) {
		return new Object[]{DynamicValue.urlOfLicenseSettings()};
	}

}
