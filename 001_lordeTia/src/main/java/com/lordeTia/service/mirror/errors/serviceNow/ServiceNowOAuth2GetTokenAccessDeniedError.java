/*
 * Reports ServiceNow denying an OAuth2 token request. Matching is inherited from AbstractError,
 * and the only message argument is the ServiceNow settings URL, with the raw message and exception
 * ignored.
 */
package com.lordeTia.service.mirror.errors.serviceNow;

import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import org.springframework.context.support.MessageSourceAccessor;

public class ServiceNowOAuth2GetTokenAccessDeniedError extends AbstractError {

	public ServiceNowOAuth2GetTokenAccessDeniedError(final MessageSourceAccessor messageSourceAccessor) {
		super(ErrorCode.SERVICE_NOW_OAUTH2_GET_TOKEN_ACCESS_DENIED, messageSourceAccessor);
	}

	@Override
	public Object[] getMessageArgs(final String rawMessage, final Exception e) {
		return new Object[]{DynamicValue.urlOfServiceNowSettings()};
	}
}
