/*
 * Unchecked exception carrying a message and, through the second constructor, an underlying cause.
 */
package com.lordeTia.web.wizard.datatest;

public class DatabaseConnectionTesterDbException extends RuntimeException {
    
    public DatabaseConnectionTesterDbException(String message) {
        super(message);
    }

    public DatabaseConnectionTesterDbException(String message, Throwable t) {
        super(message, t);
    }
}
