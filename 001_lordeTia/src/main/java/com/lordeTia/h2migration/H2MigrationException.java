package com.lordeTia.h2migration;

import com.lordeTia.service.LordeTiaException;

/**
 * This exception indicates a problem that can occur during the migration process.
 */
public class H2MigrationException extends LordeTiaException {

    public H2MigrationException(String message) {
        super(message);
    }

    public H2MigrationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Throws H2MigrationException with the given message when the condition is false, and does
     * nothing otherwise.
     */
    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new H2MigrationException(message);
        }
    }
}
