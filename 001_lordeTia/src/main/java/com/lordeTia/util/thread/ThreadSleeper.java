/*
 * Blocks the current thread for real and is the primary sleeper bean.
 */
package com.lordeTia.util.thread;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component("threadSleeper")
@Primary
public class ThreadSleeper implements ExecutionSleeper {

    @Override
    public void sleepFor(Long durationInMilliseconds) {
        try {
            Thread.sleep(durationInMilliseconds);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again after the catch clears it, so callers can still see
            // the interruption; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void sleepForSecond() {
        sleepFor(1000L);
    }
}
