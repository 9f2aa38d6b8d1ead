/*
 * Unchecked exception for unusable import input, built from a message, a cause, or both.
 */
package com.lordeTia.service.export;

public class InvalidImportFileException extends RuntimeException {

    public InvalidImportFileException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidImportFileException(String message) {
        super(message);
    }

    public InvalidImportFileException(Throwable cause) {
        super(cause);
    }
}
