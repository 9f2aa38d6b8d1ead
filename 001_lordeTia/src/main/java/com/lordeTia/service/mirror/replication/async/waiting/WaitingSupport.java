/*
 * Calls a boolean Callable again and again until it returns true or an optional time limit runs
 * out, sleeping one fixed interval (5000 ms by default) after each false result.
 */
package com.lordeTia.service.mirror.replication.async.waiting;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitingSupport {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private static final long ALL_FUTURES_WAITING_TIME_IN_MILLIS_DEFAULT = 5000L;

    private final long allFuturesWaitingTimeInMillis;

    public WaitingSupport(long allFuturesWaitingTimeInMillis) {
        this.allFuturesWaitingTimeInMillis = allFuturesWaitingTimeInMillis;
    }

    public WaitingSupport() {
        this(ALL_FUTURES_WAITING_TIME_IN_MILLIS_DEFAULT);
    }

    public void waitForCondition(Callable<Boolean> callable) {
        // A null timeout never expires, so this waits until the condition holds and discards the
        // result.
        waitForCondition(callable, null);
    }

    public boolean waitForCondition(Callable<Boolean> callable, Long timeoutMillis) {
        TimeOutClock timeOutClock = new TimeOutClock(timeoutMillis);
        timeOutClock.start();
        Boolean result = false;
        while (!result && !timeOutClock.timedOut()) {
            try {
                result = callable.call();
                // A call that throws skips the sleep, is logged, and is tried again at once.
                // Example: with interval 5000 and timeout 12000, calls happen at 0, 5000 and
                // 10000; after the sleep ending at 15000 the clock has expired and the last
                // result, false, is returned.
                if (!result) {
                    Thread.sleep(allFuturesWaitingTimeInMillis);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.warn("Interrupted while waiting for a condition.", e);
                return false;
            } catch (Throwable e) {
                logger.warn("An exception while waiting for a condition.", e);
            }
        }

        return result;
    }
}
