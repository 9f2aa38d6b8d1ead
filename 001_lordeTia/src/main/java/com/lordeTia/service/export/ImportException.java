package com.lordeTia.service.export;

/**
 * Unchecked exception for a synchronization import that failed.
 */
@SuppressWarnings("serial")
public class ImportException extends RuntimeException {

    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
