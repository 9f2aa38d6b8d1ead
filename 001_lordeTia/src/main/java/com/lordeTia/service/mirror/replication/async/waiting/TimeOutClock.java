/*
 * Measures elapsed wall-clock time against a limit in milliseconds. A null or negative limit, or a
 * clock that was never started, never reports a timeout. The comparison is strict, so a limit of 0
 * expires only once 1 ms has passed.
 */
package com.lordeTia.service.mirror.replication.async.waiting;

import java.util.Date;

public class TimeOutClock {

    private Long start;
    private final Long timeoutMillis;

    public TimeOutClock(Long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void start() {
        this.start = now();
    }

    public void startIfNotStarted() {
        if(start == null) {
             start();
        }
    }

    public boolean timedOut() {
        if(timeoutMillis == null) {
            return false;
        }

        if(timeoutMillis < 0 || start == null) {
            return false;
        }

        return now() - start > timeoutMillis;
    }

    private Long now() {
        return new Date().getTime();
    }

}
