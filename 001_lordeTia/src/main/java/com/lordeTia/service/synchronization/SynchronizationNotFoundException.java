/*
 * Exception for a synchronization that cannot be found. Spring answers HTTP 404 with the same
 * fixed reason whichever constructor built it.
 */
package com.lordeTia.service.synchronization;

import com.lordeTia.service.ResolvableMessageContext;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.NOT_FOUND, reason = "No such synchronization")
public class SynchronizationNotFoundException extends SynchronizationServiceException {
    /**
     * Passes no message or cause to the superclass.
     */
    public SynchronizationNotFoundException() {
    }

    public SynchronizationNotFoundException(String message) {
        super(message);
    }

    public SynchronizationNotFoundException(Throwable exception) {
        super(exception);
    }

    public SynchronizationNotFoundException(ResolvableMessageContext resolvableMessageContext) {
        super(resolvableMessageContext);
    }
}
