/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.lordeTia.ws.unmarshaller;

public class NoSysIdColumnException extends RuntimeException {

    public NoSysIdColumnException(String message) {
        super(message);
    }
}
