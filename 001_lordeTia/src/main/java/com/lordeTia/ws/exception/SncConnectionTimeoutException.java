/*
 * Exception for a connection timeout, always carrying ErrorCode.SERVICE_NOW_CONNECTION_TIMEOUT;
 * the caller supplies the message, message context and cause, which go straight to
 * LordeTiaException.
 */
package com.lordeTia.ws.exception;

import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.errors.ErrorCode;

public class SncConnectionTimeoutException extends LordeTiaException {

    public SncConnectionTimeoutException(String message, ResolvableMessageContext resolvableMessageContext, Throwable cause) {
        super(ErrorCode.SERVICE_NOW_CONNECTION_TIMEOUT, message, resolvableMessageContext, cause);
    }

}
