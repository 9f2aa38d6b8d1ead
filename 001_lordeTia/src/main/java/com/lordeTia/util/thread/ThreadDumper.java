/*
 * Builds one text block that lists each live thread's name, id, daemon flag and state, followed by
 * its stack frames, and logs it at info level.
 */
package com.lordeTia.util.thread;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the stack of every live thread to the log (diagnostics).
 */
public final class ThreadDumper {

    private static final Logger logger = LoggerFactory.getLogger(ThreadDumper.class);

    private ThreadDumper() {
    }

    public static void dumpAllStackTraces() {
        StringBuilder sb = new StringBuilder("Thread dump:\n");
        // The map is a snapshot taken once, so threads started during the loop are not listed. A
        // thread with no stack information gets a zero-length array and only its header line.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            sb.append('"').append(thread.getName()).append("\" id=").append(thread.threadId())
                    .append(thread.isDaemon() ? " daemon" : "").append(" state=").append(thread.getState()).append('\n');
            for (StackTraceElement element : entry.getValue()) {
                sb.append("\tat ").append(element).append('\n');
            }
            sb.append('\n');
        }
        // A single log call keeps the whole dump together rather than spread over many log
        // entries.
        logger.info(sb.toString());
    }
}
