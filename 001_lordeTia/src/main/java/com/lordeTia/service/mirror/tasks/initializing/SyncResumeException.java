/*
 * Base exception for resume failures, with an optional underlying cause.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.service.LordeTiaException;

public class SyncResumeException extends LordeTiaException {

    public SyncResumeException(String message) {
        super(message);
    }

    public SyncResumeException(String message, Throwable cause) {
        super(message, cause);
    }

}
