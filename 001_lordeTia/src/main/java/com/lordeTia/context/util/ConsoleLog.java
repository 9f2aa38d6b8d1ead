/*
 * Writes INFO-style lines straight to standard output, with a minute-precision timestamp and the
 * thread name. Stack traces for exceptions go to the same stream.
 */
package com.lordeTia.context.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConsoleLog {

    public static void log(String message) {
        String threadName = Thread.currentThread().getName();
        // Creates a new SimpleDateFormat on each call, so threads never share that non-thread-safe
        // formatter.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        System.out.printf("%s [%s] INFO  %s%n", date, threadName, message);
    }

    public static void log(String message, Exception e) {
        log(message);
        logStackTrace(e);
    }

    public static void logStackTrace(Exception e) {
        e.printStackTrace(System.out);
    }

}
