package com.lordeTia.service.export;

/**
 * Unchecked exception for a synchronization export that failed.
 */
@SuppressWarnings("serial")
public class ExportException extends RuntimeException {

    public ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
