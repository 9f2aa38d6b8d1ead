/*
 * Exception for acting on a synchronization that is running. Spring answers HTTP 400 with the same
 * fixed reason whichever constructor built it.
 */
package com.lordeTia.service.synchronization;

import com.lordeTia.service.ResolvableMessageContext;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = "Synchronization is running.")
public class SynchronizationIsRunningException extends SynchronizationServiceException {
    /**
     * Passes no message or cause to the superclass.
     */
    public SynchronizationIsRunningException() {
    }

    public SynchronizationIsRunningException(String message) {
        super(message);
    }

    public SynchronizationIsRunningException(Throwable exception) {
        super(exception);
    }

    public SynchronizationIsRunningException(ResolvableMessageContext resolvableMessageContext) {
        super(resolvableMessageContext);
    }
}
