/*
 * Declares the logging calls used around synchronizations: debug or info messages, optionally
 * tagged with a synchronization ID.
 */
package com.lordeTia.service.synchronization.log;

import org.slf4j.Logger;

public interface SynchronizationLogger {
    void log(Logger logger, String message, Long syncId);

    void info(Logger logger, String message, Long syncId);

    void log(Logger logger, String message);
}
