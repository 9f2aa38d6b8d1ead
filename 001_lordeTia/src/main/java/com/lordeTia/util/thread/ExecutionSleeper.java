/*
 * Abstracts pausing the current thread, so an implementation can either really sleep or skip the
 * wait.
 */
package com.lordeTia.util.thread;

public interface ExecutionSleeper {
    void sleepFor(Long durationInMilliseconds);
    void sleepForSecond();
}
