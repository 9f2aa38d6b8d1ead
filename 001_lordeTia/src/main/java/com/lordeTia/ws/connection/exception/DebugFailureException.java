/*
 * A failure that carries only a message, built on LordeTiaException with no cause attached.
 */
package com.lordeTia.ws.connection.exception;

import com.lordeTia.service.LordeTiaException;

public class DebugFailureException extends LordeTiaException {
    public DebugFailureException(String message) {
        super(message);
    }
}
