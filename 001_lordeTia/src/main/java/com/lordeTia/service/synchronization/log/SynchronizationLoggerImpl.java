/*
 * Writes synchronization messages through the SLF4J logger each caller passes in, prefixing the
 * synchronization ID when one is given; both log overloads emit at debug level and info emits at
 * info level.
 */
package com.lordeTia.service.synchronization.log;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class SynchronizationLoggerImpl implements SynchronizationLogger {
    /**
     * Placeholders fill in order, ID first: ID 7 and message "done" give "[SyncId=7], done".
     */
    private static final String SYNC_LOG_MESSAGE = "[SyncId={}], {}";

    @Override
    public void log(Logger logger, String message, Long syncId) {
        logger.debug(SYNC_LOG_MESSAGE, syncId, message);
    }

    @Override
    public void info(Logger logger, String message, Long syncId) {
        logger.info(SYNC_LOG_MESSAGE, syncId, message);
    }

    @Override
    public void log(Logger logger, String message) {
        logger.debug(message);
    }
}
