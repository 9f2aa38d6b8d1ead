/*
 * Carries a message chosen by the caller under the transaction-cancelled error code. The handler
 * passes the parse error's error field as that message.
 */
package com.lordeTia.ws.connection.exception;

import com.lordeTia.service.mirror.errors.ErrorCode;

public class InternalServerException extends WebServiceConnectionException {
    public InternalServerException(String message, Throwable cause, AdditionalInfo additionalInfo) {
        super(ErrorCode.SERVICE_NOW_REST_TRANSACTION_CANCELLED, message, cause, additionalInfo);
    }
}
