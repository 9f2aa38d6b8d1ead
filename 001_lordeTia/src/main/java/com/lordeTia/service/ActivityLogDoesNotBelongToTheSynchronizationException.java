/*
 * A synchronization service exception raised when an activity log is not part of the given
 * synchronization. When it leaves a Spring MVC handler without being handled, the response is a
 * 404 with a fixed reason. Every constructor passes its argument straight to
 * SynchronizationServiceException.
 */
package com.lordeTia.service;

import com.lordeTia.service.synchronization.SynchronizationServiceException;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Because reason is set, Spring sends the error with this fixed text rather than the exception's
 * own message.
 */
@ResponseStatus(value = HttpStatus.NOT_FOUND, reason = "The history does not belong to the synchronization.")
public class ActivityLogDoesNotBelongToTheSynchronizationException extends SynchronizationServiceException {

    public ActivityLogDoesNotBelongToTheSynchronizationException() {
        super();
    }

    public ActivityLogDoesNotBelongToTheSynchronizationException(String message) {
        super(message);
    }

    public ActivityLogDoesNotBelongToTheSynchronizationException(Throwable exception) {
        super(exception);
    }

    public ActivityLogDoesNotBelongToTheSynchronizationException(ResolvableMessageContext resolvableMessageContext) {
        super(resolvableMessageContext);
    }

}
