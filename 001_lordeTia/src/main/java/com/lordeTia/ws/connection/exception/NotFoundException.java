/*
 * Signals that the expected ServiceNow service was not found, with a fixed message. The handler
 * throws it when the message contains both "not found" and "404".
 */
package com.lordeTia.ws.connection.exception;

import com.lordeTia.service.mirror.errors.ErrorCode;

public class NotFoundException extends WebServiceConnectionException {
    public NotFoundException(Throwable cause, AdditionalInfo additionalInfo) {
        super(ErrorCode.SERVICE_NOW_NOT_FOUND, MESSAGE, cause, additionalInfo);
    }

    public static final String MESSAGE = "Unable to connect to ServiceNow server (expected service not found).";
}
