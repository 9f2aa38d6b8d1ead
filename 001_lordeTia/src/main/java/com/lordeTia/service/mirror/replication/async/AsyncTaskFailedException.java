/*
 * A LordeTiaException that wraps a message together with the throwable that caused it.
 */
package com.lordeTia.service.mirror.replication.async;

import com.lordeTia.service.LordeTiaException;

public class AsyncTaskFailedException extends LordeTiaException {
    public AsyncTaskFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
