/*
 * Exception for asking a full load view to run differential synchronization. Spring maps it to
 * HTTP 400 with MESSAGE as the reason.
 */
package com.lordeTia.service.synchronization;

import com.lordeTia.service.ResolvableMessageContext;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = DiffSyncCannotRunDiffSyncException.MESSAGE)
public class DiffSyncCannotRunDiffSyncException extends SynchronizationServiceException {

    public static final String MESSAGE = "Could start differential synchronization - synchronization is full load view.";

    public DiffSyncCannotRunDiffSyncException() {
        // Carries a message key to be resolved rather than the MESSAGE text, so the exception
        // message and the HTTP reason come from different sources.
        super(ResolvableMessageContext.of("application.synchronizationDetail.diffSync.couldNotStartDiffSyncForFullLoadView"));
    }

    public DiffSyncCannotRunDiffSyncException(String message) {
        super(message);
    }

    public DiffSyncCannotRunDiffSyncException(Throwable exception) {
        super(exception);
    }

    public DiffSyncCannotRunDiffSyncException(ResolvableMessageContext resolvableMessageContext) {
        super(resolvableMessageContext);
    }
}
