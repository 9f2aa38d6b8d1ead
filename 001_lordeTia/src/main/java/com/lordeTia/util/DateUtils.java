package com.lordeTia.util;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class DateUtils implements DateTimeProvider {

    public static final String DURATION_FORMAT = "HH:mm:ss.SSS";

    /**
     * Get actual date time in UTC timezone
     */
    public static Calendar getActualDate() {
        Calendar cal = Calendar.getInstance();
        // A Date is an instant; the UTC zone only affects how the fields are read and set.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTime(new Date());
        return cal;
    }

    /**
     * Return date at the start of the day (time part is set to 0), returned date is in UTC
     */
    public static Calendar getDateAtStartOfDay(Date date) {
        // Throws IllegalArgumentException on null. The fields are zeroed in UTC, so the result is
        // midnight UTC rather than local midnight.
        Assert.notNull(date, "Given date can not be null.");

        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Return actual UTC date, but remove milliseconds
     */
    public static Date getActualDateWithoutMillis() {
        Calendar cal = getActualDate();
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Get date instance from the given parts in UTC timezone, seconds and milliseconds are set to zero
     */
    public static Date getDate(int year, int month, int date, int hour, int minute) {
        // month uses Calendar numbering, where 0 is January.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        // clear() leaves seconds and milliseconds at zero.
        cal.clear();
        cal.set(year, month, date, hour, minute);
        return cal.getTime();
    }

    /**
     * Get sorted list of all available timezones in the system, for example "US/Pacific" etc.
     */
    public static List<String> getTimezones() {
        return ZoneId.getAvailableZoneIds().stream().sorted().toList();
    }

    /**
     * Get map of all available timezones in the system as map where key is timezone identificator e.g. "Europe/Amsterdam"
     * and value is human-readable string representing raw offset against UTC  e.g. "(UTC +01:00) Europe/Amsterdam"
     */
    public static Map<String, String> getTimezonesHumanReadable() {
        // A HashMap, so the sorted order from getTimezones is not kept.
        Map<String, String> map = new HashMap<>();

        for (String s : getTimezones()) {
            TimeZone timeZone = TimeZone.getTimeZone(s);
            String humanReadableOffset = getTimezoneHumanReadableOffset(timeZone);
            map.put(s, String.format("(UTC %s) %s", humanReadableOffset, s));
        }

        return map;
    }

    private static String getTimezoneHumanReadableOffset(TimeZone timeZone) {
        long hours = TimeUnit.MILLISECONDS.toHours(timeZone.getRawOffset());
        // Uses the raw offset, which ignores daylight saving. Example: -34200000 ms gives hours -9
        // and minutes |-570 + 540| = 30, formatted as "-09:30".
        long minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(timeZone.getRawOffset()) - TimeUnit.HOURS.toMinutes(hours));

        return String.format("%+03d:%02d", hours, minutes);
    }

    public static String getTimezoneComputerReadableOffset(TimeZone timeZone) {
        long hours = TimeUnit.MILLISECONDS.toHours(timeZone.getRawOffset());
        // Same computation and format as getTimezoneHumanReadableOffset.
        long minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(timeZone.getRawOffset()) - TimeUnit.HOURS.toMinutes(hours));

        return String.format("%+03d:%02d", hours, minutes);
    }

    public static Date addSeconds(final Date toDate, final int seconds) {
        // Returns a new Date; toDate is left unchanged.
        return org.apache.commons.lang3.time.DateUtils.addSeconds(toDate, seconds);
    }

    @Override
    public Date getCurrentDate() {
        return new Date();
    }

    @Override
    public LocalDateTime getCurrentLocalDateTime() {
        return LocalDateTime.now();
    }

    /**
     * Format the given duration milliseconds into hours, minutes, and seconds.
     */
    public static String formatDuration(long duration) {
        return formatDuration(duration, false, true, false);
    }

    /**
     * Format the given duration milliseconds into days, hours, minutes, and seconds.
     */
    public static String formatDuration(long duration, boolean includeDays, boolean includeSeconds, boolean includeMillis) {
        // Example: 3723004 ms with the defaults gives millis 4, seconds 3, minutes 2, hours 1,
        // formatted as "1h 2m 3s". Without includeDays, hours can exceed 23. A zero duration gives
        // "0s".
        long millis = duration % 1000;
        duration /= 1000;
        long seconds = duration % 60;
        duration /= 60;
        long minutes = duration % 60;
        duration /= 60;
        long hours = duration;
        long days = 0;

        if (includeDays) {
            hours = duration % 24;
            duration /= 24;
            days = duration;
        }

        StringBuilder formatted = new StringBuilder();

        if (includeDays && days > 0) {
            formatted.append(days).append("d ");
        }
        if (hours > 0) {
            formatted.append(hours).append("h ");
        }
        // Minutes are shown whenever hours are non-zero, even if the minutes are 0.
        if ((hours != 0) || (minutes != 0)) {
            formatted.append(minutes).append("m");
            if (includeSeconds) {
                formatted.append(" ");
            }
        }
        if (includeSeconds) {
            formatted.append(seconds);
        }
        if (includeMillis) {
            formatted.append(".").append(String.format("%03d", millis));
        }
        if (includeSeconds) {
            formatted.append("s");
        }

        return formatted.toString();
    }

    /**
     * Format the given duration milliseconds into hours, minutes, and seconds.
     *
     * For larger durations (a week and more) format them as 'x weeks' or 'X months'
     */
    public static String formatDurationAsWeekAndMonths(long durationMillis) {
        int days_in_week = 7;
        int days_in_month = 30;

        // Under 7 days the result is HH:mm:ss.SSS, with whole days counted into the hours. 7–13
        // days gives "1 week", 14–20 "2 weeks", and 21–29 "3 weeks". From 30 days on, months =
        // days / 30, so 75 days gives "2 months".
        long days = TimeUnit.MILLISECONDS.toDays(durationMillis);

        if (days < days_in_week) {
            return DurationFormatUtils.formatDuration(durationMillis, DURATION_FORMAT);
        } else if (days < 7 * 2) {
            return "1 week";
        } else if (days < 7 * 3) {
            return "2 weeks";
        } else if (days < days_in_month) {
            return "3 weeks";
        } else {
            long months = days / days_in_month;

            // months is at least 1 here, so this branch returns exactly one month.
            if (months <= 1) {
                return "1 month";
            } else {
                return months + " months";
            }
        }
    }

    /**
     * Calculate the date of one week ago.
     */
    public static Date getLastWeekDate() {
        // Uses the default time zone, unlike the UTC helpers above.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -7);

        return cal.getTime();
    }

    public static Date max(Date a, Date b) {
        Date max;

        if (a != null && b == null) {
            max = a;
        } else if (a == null && b != null) {
            max = b;
        } else {
            // Two nulls return null. Equal dates return b.
            max = (a != null && a.after(b)) ? a : b;
        }

        return max;
    }

    public static String toIsoDateTime(LocalDateTime localDateTime) {
        if (localDateTime == null) {
            return null;
        } else {
            return DateTimeFormatter.ISO_DATE_TIME.format(localDateTime);
        }
    }

    public static String formatDateToIso(Timestamp timestamp) {
        if (timestamp == null) {
            return null;
        }
        // Uses the system default zone, not UTC, and drops fractions of a second.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault())
            .format(timestamp.toInstant());
    }

    /**
     * Return new java.util.Date which is copy of source. Return null if source is null.
     */
    public static Date copy(Date source) {
        if (source == null) {
            return null;
        }

        return new Date(source.getTime());
    }
}
