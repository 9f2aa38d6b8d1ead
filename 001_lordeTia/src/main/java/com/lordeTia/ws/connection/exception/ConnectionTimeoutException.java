/*
 * Gives a connection timeout its own error code and a fixed message. ConnectionExceptionHandler
 * throws it when the message contains both "connect" and "timed out".
 */
package com.lordeTia.ws.connection.exception;

import com.lordeTia.service.mirror.errors.ErrorCode;

public class ConnectionTimeoutException extends WebServiceConnectionException {
    public static final String MESSAGE = "Communication with ServiceNow server end up with connection timeout.";

    public ConnectionTimeoutException(Exception e, AdditionalInfo additionalInfo) {
        super(ErrorCode.SERVICE_NOW_CONNECTION_TIMEOUT, MESSAGE, e, additionalInfo);
    }
}
