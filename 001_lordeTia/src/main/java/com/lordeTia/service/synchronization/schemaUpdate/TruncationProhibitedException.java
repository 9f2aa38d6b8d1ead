package com.lordeTia.service.synchronization.schemaUpdate;

/**
 * Thrown when Auto Schema Update detects changes requiring a drop+resync of the
 * mirror table but truncation is not allowed.
 *
 * @see TruncationPrevention
 */
public class TruncationProhibitedException extends RuntimeException
{
    /**
     * Unchecked, so callers need not declare it; the message is passed on unchanged.
     */
    public TruncationProhibitedException(String message) {
        super(message);
    }
}
