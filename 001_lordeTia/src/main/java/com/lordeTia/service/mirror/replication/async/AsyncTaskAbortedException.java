/*
 * A LordeTiaException that carries just a message, with no cause attached.
 */
package com.lordeTia.service.mirror.replication.async;

import com.lordeTia.service.LordeTiaException;

public class AsyncTaskAbortedException extends LordeTiaException {
    public AsyncTaskAbortedException(String message) {
        super(message);
    }
}
