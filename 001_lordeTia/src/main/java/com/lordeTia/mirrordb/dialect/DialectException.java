package com.lordeTia.mirrordb.dialect;

/**
 * A dialect cannot express what was asked of it, e.g. a data type with no mapping for the target
 * database.
 */
public class DialectException extends RuntimeException {

    public DialectException(String message) {
        super(message);
    }
}
