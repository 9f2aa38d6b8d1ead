/*
 * Unchecked exception raised when a resolver cannot make names unique.
 */
package com.lordeTia.service.mirror.namingRestrictions;

public class ConflictResolverException extends RuntimeException {

    public ConflictResolverException(String message) {
        super(message);
    }
}
