/*
 * A synchronization service exception that Spring MVC turns into a 404 when it leaves a handler;
 * each constructor delegates to its superclass.
 */
package com.lordeTia.service;

import com.lordeTia.service.synchronization.SynchronizationServiceException;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The client sees the reason "No such history", whatever message the exception was built with.
 */
@ResponseStatus(value = HttpStatus.NOT_FOUND, reason = "No such history")
public class ActivityLogNotFoundException extends SynchronizationServiceException {

    public ActivityLogNotFoundException() {
        super();
    }

    public ActivityLogNotFoundException(String message) {
        super(message);
    }

    public ActivityLogNotFoundException(Throwable exception) {
        super(exception);
    }

    public ActivityLogNotFoundException(ResolvableMessageContext resolvableMessageContext) {
        super(resolvableMessageContext);
    }

}
