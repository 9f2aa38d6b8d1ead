/*
 * Reports ServiceNow rejecting the request as unauthorized. Matching is AbstractError's, and the
 * message always receives the ServiceNow settings URL as its only argument.
 */
package com.lordeTia.service.mirror.errors.serviceNow;

import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import org.springframework.context.support.MessageSourceAccessor;

public class ServiceNowUnauthorizedError extends AbstractError {

    public ServiceNowUnauthorizedError(final MessageSourceAccessor messageSourceAccessor) {
        super(ErrorCode.SERVICE_NOW_UNAUTHORIZED, messageSourceAccessor);
    }

    @Override
    public Object[] getMessageArgs(final String rawMessage, final Exception e) {
        return new Object[] {DynamicValue.urlOfServiceNowSettings()};
    }

}
