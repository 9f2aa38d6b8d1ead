/*
 * Signals rejected ServiceNow credentials with a fixed message. The handler throws it when the
 * lower-cased message contains both "unauthorized" and "401".
 */
package com.lordeTia.ws.connection.exception;

import com.lordeTia.service.mirror.errors.ErrorCode;

public class UnauthorizedException extends WebServiceConnectionException {
    public UnauthorizedException(Throwable cause, AdditionalInfo additionalInfo) {
        super(ErrorCode.SERVICE_NOW_UNAUTHORIZED, MESSAGE, cause, additionalInfo);
    }

    public static final String MESSAGE = "Unable to log in to ServiceNow server. Check you credentials.";
}
