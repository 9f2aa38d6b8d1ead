/*
 * Supplies one fixed instant as the current time to both Date and LocalDateTime callers, so
 * time-dependent code sees the same moment on every call.
 */
package com.lordeTia.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.joda.time.DateTime;

public class FixedDateTimeProvider implements DateTimeProvider {
    private final Date date;

    public FixedDateTimeProvider(Date date) {
        this.date = date;
    }

    public FixedDateTimeProvider(DateTime date) {
        this.date = date.toDate();
    }

    @Override
    public Date getCurrentDate() {
        return date;
    }

    @Override
    public LocalDateTime getCurrentLocalDateTime() {
        // The conversion uses the JVM default zone, read again at each call.
        return LocalDateTime.ofInstant(this.date.toInstant(), ZoneId.systemDefault());
    }
}
