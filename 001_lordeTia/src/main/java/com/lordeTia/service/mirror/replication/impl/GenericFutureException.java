/*
 * Unchecked exception wrapping a failure to read a GenericFuture value.
 */
package com.lordeTia.service.mirror.replication.impl;

public class GenericFutureException extends RuntimeException {

    public GenericFutureException(String message, Throwable cause) {
        super(message, cause);
    }
}
