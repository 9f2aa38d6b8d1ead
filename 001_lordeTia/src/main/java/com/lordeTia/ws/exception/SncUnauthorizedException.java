/*
 * Exception for an unauthorized response, always tagged with ErrorCode.SERVICE_NOW_UNAUTHORIZED;
 * the message, message context and cause come from the caller.
 */
package com.lordeTia.ws.exception;

import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.errors.ErrorCode;

public class SncUnauthorizedException extends LordeTiaException {

    public SncUnauthorizedException(String message, ResolvableMessageContext resolvableMessageContext, Throwable cause) {
        super(ErrorCode.SERVICE_NOW_UNAUTHORIZED, message, resolvableMessageContext, cause);
    }

}
