/*
 * Defines synchronization log levels with localization keys, plus static checks that decide which
 * messages pass for a configured level.
 */
package com.lordeTia.domain.synchronization.options;

public enum LogLevel {
    SYSTEM,
    TRACE,
    DEBUG,
    INFO;

    private static final String LOCALIZATION_KEY_PREFIX = "application.domain.sync.option.logLevel.";

    public String getName() {
        return this.name();
    }

    public String getLabelKey() {
        return LOCALIZATION_KEY_PREFIX + this.name();
    }

    public static boolean isDebugEnabled(LogLevel logLevel) {
        return logLevel == TRACE || logLevel == DEBUG;
    }

    public static boolean isTraceEnabled(LogLevel logLevel) {
        return logLevel == TRACE;
    }

    /**
     * A message passes when its minimum level is at or above the current one, ordered TRACE <
     * DEBUG < INFO; for example, current DEBUG with minimum TRACE gives false. A current level of
     * SYSTEM or null always gives false.
     */
    public static boolean shouldLog(LogLevel currentLogLevel, LogLevel minLogLevel) {
        if (currentLogLevel == TRACE) {
            return true;
        } else if (currentLogLevel == DEBUG) {
            return minLogLevel == DEBUG || minLogLevel == INFO;
        } else if (currentLogLevel == INFO) {
            return minLogLevel == INFO;
        }
        return false;
    }
}
