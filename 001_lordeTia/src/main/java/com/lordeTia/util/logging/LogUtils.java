/*
 * Passes the logger to the callback only when its INFO level is enabled, and otherwise does
 * nothing.
 */
package com.lordeTia.util.logging;

import java.util.function.Consumer;

import org.slf4j.Logger;

public class LogUtils {

    private LogUtils() {}

    public static void ifInfoEnabled(Logger logger, Consumer<Logger> consumer) {
        if (logger.isInfoEnabled()) {
            consumer.accept(logger);
        }
    }
}
