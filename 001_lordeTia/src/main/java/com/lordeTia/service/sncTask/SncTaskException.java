/*
 * Wraps any failure raised while running integration-pool tasks in the application's exception
 * type.
 */
package com.lordeTia.service.sncTask;

import com.lordeTia.service.LordeTiaException;

public class SncTaskException extends LordeTiaException {

    public SncTaskException(Throwable exception) {
        super(exception);
    }
}
