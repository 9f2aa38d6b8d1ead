/*
 * Exception for a resource that was not found; unlike its siblings it passes no error code, only
 * the message, cause and message context.
 */
package com.lordeTia.ws.exception;

import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.LordeTiaException;

public class SncNotFoundException extends LordeTiaException {

    public SncNotFoundException(String message, ResolvableMessageContext resolvableMessageContext, Throwable cause) {
        super(message, cause, resolvableMessageContext);
    }
}
