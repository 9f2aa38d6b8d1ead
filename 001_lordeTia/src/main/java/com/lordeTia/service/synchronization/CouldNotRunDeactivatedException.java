/*
 * Exception for running a deactivated synchronization. Spring answers with HTTP 400, and MESSAGE
 * serves as both the reason and the exception message.
 */
package com.lordeTia.service.synchronization;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST, reason = CouldNotRunDeactivatedException.MESSAGE)
public class CouldNotRunDeactivatedException extends SynchronizationServiceException {

    public static final String MESSAGE = "Could not run synchronization, synchronization is deactivated";

    public CouldNotRunDeactivatedException() {
       super(MESSAGE);
    }
}
