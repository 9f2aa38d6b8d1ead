package com.lordeTia.mirrordb.guard;

import com.lordeTia.service.LordeTiaException;

/**
 * Any exception related to {@link SafeGuard}.
 */
public class SafeGuardException extends LordeTiaException {

    /**
     * Carries only a message; no cause is attached.
     */
    public SafeGuardException(String message) {
        super(message);
    }
}
