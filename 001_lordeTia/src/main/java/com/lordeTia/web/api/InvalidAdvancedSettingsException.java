/*
 * Carries a caller-supplied message and makes Spring answer HTTP 400 when it escapes a handler.
 */
package com.lordeTia.web.api;

import com.lordeTia.service.LordeTiaException;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_REQUEST)
public class InvalidAdvancedSettingsException extends LordeTiaException {

    public InvalidAdvancedSettingsException(String message) {
        super(message);
    }

}
