/*
 * Writes a mirror run's messages through a named SLF4J logger, mapping each MessageType to the
 * matching level, and keeps a running count of the lines written. The count grows only when the
 * target level is enabled, so getLinesLogged tracks what the logger would emit.
 */
package com.lordeTia.service.mirror.logger.file;

import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.util.StringUtilsExtension;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs messages to a file.
 *
 */
public class FileMirrorLogger implements MirrorLogger {

    private static final Pattern COUNT_LINES_MESSAGE_PATTERN = Pattern.compile("\r\n");
    private static final String COUNT_LINES_MESSAGE_REPLACEMENT = "\n";
    private final Logger logger;
    /**
     * An atomic counter, so concurrent log calls don't lose updates.
     */
    private final AtomicInteger linesLogged = new AtomicInteger();

    public FileMirrorLogger(String loggerName) {
        this.logger = LoggerFactory.getLogger(loggerName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void log(String message, MessageType type) {
        switch (type) {
            case ERROR:
                // The count is checked before the message is sent, using the same level test the
                // logger applies.
                if (logger.isErrorEnabled()) {
                    countLines(message);
                }
                logger.error(message);
                break;
            case WARNING:
                if (logger.isWarnEnabled()) {
                    countLines(message);
                }
                logger.warn(message);
                break;
            case NORMAL:
                if (logger.isInfoEnabled()) {
                    countLines(message);
                }
                logger.info(message);
                break;
            case DEBUG:
                if (logger.isDebugEnabled()) {
                    countLines(message);
                }
                logger.debug(message);
                break;
            case TRACE:
                if (logger.isTraceEnabled()) {
                    countLines(message);
                }
                logger.trace(message);
                break;
            // Only reached by a MessageType constant that this switch doesn't list; a null type
            // fails earlier, at the switch itself.
            default:throw new IllegalArgumentException(String.format("Unknown log message type %s", type.getTypeName()));
        }
    }

    private void countLines(String message) {
        // Replaces each CRLF with LF, then adds one plus the number of "\n" found. For example,
        // "a\r\nb" becomes "a\nb", which adds 2. A null message counts as one line.
        linesLogged.addAndGet(1 + StringUtilsExtension.countOccurrencesOf(
                message != null ? COUNT_LINES_MESSAGE_PATTERN.matcher(message).replaceAll(COUNT_LINES_MESSAGE_REPLACEMENT) : "",
                COUNT_LINES_MESSAGE_REPLACEMENT));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLinesLogged() {
        return linesLogged.intValue();
    }
}
