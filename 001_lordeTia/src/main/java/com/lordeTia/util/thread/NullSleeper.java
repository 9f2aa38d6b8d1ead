/*
 * Implements the sleeper by returning at once from both methods, so callers continue with no
 * delay.
 */
package com.lordeTia.util.thread;

import org.springframework.stereotype.Component;

@Component("nullSleeper")
public class NullSleeper implements ExecutionSleeper {
    @Override
    public void sleepFor(Long durationInMilliseconds) {

    }

    @Override
    public void sleepForSecond() {

    }
}
