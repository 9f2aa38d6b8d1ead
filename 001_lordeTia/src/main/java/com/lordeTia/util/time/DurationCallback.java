/*
 * Runs a task and logs its wall-clock time in milliseconds at debug level, tagged with the given
 * name.
 */
package com.lordeTia.util.time;

import java.util.Date;

import org.slf4j.Logger;

public class DurationCallback {

    private final String name;
    private final Logger logger;

    public DurationCallback(String name, Logger logger) {
        this.name = name;
        this.logger = logger;
    }

    public void run(Runnable runnable) {
        long start = new Date().getTime();
        // An exception from the task propagates and skips the log.
        runnable.run();

        if (logger.isDebugEnabled()) {
            long end = new Date().getTime();
            logger.debug("Waited {}ms for a {}.", end - start, name);
        }
    }
}
