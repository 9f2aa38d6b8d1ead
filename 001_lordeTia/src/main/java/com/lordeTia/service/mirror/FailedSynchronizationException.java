/*
 * ChainedMirrorStrategy throws this after all phases when the job status is failed and a generic
 * phase exception was kept, passing that exception as the cause. The other constructors take no
 * message, or a resolvable message context.
 */
package com.lordeTia.service.mirror;

import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.LordeTiaException;

public class FailedSynchronizationException extends LordeTiaException {

    public FailedSynchronizationException() {
        super();
    }

    public FailedSynchronizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public FailedSynchronizationException(ResolvableMessageContext resolvableMessageContext) {
        super(resolvableMessageContext);
    }

}
