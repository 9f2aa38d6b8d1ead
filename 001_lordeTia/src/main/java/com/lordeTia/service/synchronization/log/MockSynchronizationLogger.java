/*
 * Implements the synchronization logging contract with methods that do nothing, so callers run
 * without producing any log output.
 */
package com.lordeTia.service.synchronization.log;

import org.slf4j.Logger;

public class MockSynchronizationLogger implements SynchronizationLogger {

    @Override
    public void log(Logger logger, String message, Long syncId) {
    }

    @Override
    public void info(Logger logger, String message, Long syncId) {
    }

    @Override
    public void log(Logger logger, String message) {
    }
}
