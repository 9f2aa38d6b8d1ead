package com.lordeTia.util;

import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.security.LordeTiaUserDetails;
import com.lordeTia.service.DaysOfWeekEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.Assert;

/**
 * Utility class to manage timezones for LordeTia. All dates should be stored to database and handled in UTC timezone somewhere among the system.
 * <br>
 * In order to match the client's expectation, all the dates needs to be transformed to client's zone if he asks for it (for example when displaying past synchronizations).
 * <br>
 * Information about time zone is stored with a user in {@link LordeTiaUserDetails}
 */
public final class TimezoneUtils {

    private TimezoneUtils() {
    }

    /**
     * Returns server's time zone
     *
     * @return server's time zone
     */
    public static TimeZone getServerTimezone(){
        // The JVM default time zone.
        return Calendar.getInstance().getTimeZone();
    }

    /**
     * Transforms time fro user's time zone to server's time zone
     *
     * @param date date that needs to be transformed
     * @return date in server's time zone
     */
    public static Date getAsServerTimezone(Date date){
        return offsetTimeZone(date, getUserTimezone(), getServerTimezone());
    }

    /**
     * Transforms time from server's time zone to user's time zone
     *
     * @param date date that needs to be transformed
     * @return date in user's time zone
     */
    public static Date getAsUserTimezone(Date date){
        return offsetTimeZone(date, getServerTimezone(), getUserTimezone());
    }

    /**
     * Transforms time from server's time zone to user's time zone
     *
     * @param date date that needs to be transformed
     * @param fallbackTimeZone timezone to be returned if authentication does not contain information about timezone
     * @return date in user's time zone
     */
    public static Date getAsUserTimezone(Date date, TimeZone fallbackTimeZone){
        return offsetTimeZone(date, getServerTimezone(), getUserTimezone(fallbackTimeZone));
    }

    /**
     * Transforms given date time from the given time zone to another time zone.
     *
     * @param date date that needs to be transformed
     * @param fromTZ base time zone
     * @param toTZ time zone to which the time should be transformed
     * @return date as the time in other time zone
     */
    public static Date offsetTimeZone(Date date, TimeZone fromTZ, TimeZone toTZ) {
        // Checked before the null-date return, so a null zone throws even when date is null.
        Assert.notNull(fromTZ, "Base time zone must be specified to offset time zone");
        Assert.notNull(toTZ, "Target time zone must be specified to offset time zone");
        if(date == null)
            return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(fromTZ);
        calendar.setTime(date);

        // Moves the instant by to-offset minus from-offset, both taken at the original instant.
        // Example: UTC to +02:00 adds 7,200,000 ms. Near a DST switch, the offset before the
        // switch is used.
        calendar.add(Calendar.MILLISECOND, fromTZ.getOffset(date.getTime()) * -1);
        calendar.add(Calendar.MILLISECOND, toTZ.getOffset(date.getTime()));

        return calendar.getTime();
    }

    /**
     * IS the given time on daylight time?
     * @param timeZone Time Zone for which we need to check if it's starting or ending summer time.
     * @return {@code true} if the current time in the specified time zone is on daylight saving time
     */
    public static boolean isDayLightTimeInTimezone(TimeZone timeZone) {
        return timeZone.inDaylightTime(new Date());
    }

    /**
     * Offsets hour and days of the week to user's time zone. Time in scheduler is represented in server's timezone.
     * @param scheduler Scheduler that contains information about time which is expected to be in UTC time zone
     */
    public static void offsetLocalHourAndDaysToUserTimezone(SchedulerEntity scheduler) {
        if (scheduler == null) {
            return;
        }
        Integer hour = scheduler.getHour();
        if (hour == null) {
            return;
        }

        TimeZone userTimeZone = getUserTimezone();
        // The user's offset is taken now, not at the schedule's date, so DST in effect today
        // applies to every run.
        int offsetMillis = userTimeZone.getOffset(new Date().getTime());
        // Only the hour is read back, so any day change from the add is ignored here.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.add(Calendar.MILLISECOND, offsetMillis);

        scheduler.setHour(calendar.get(Calendar.HOUR_OF_DAY));

        // The hour is already shifted, but days of week stay unshifted when the start date or
        // minute is missing.
        if (scheduler.getStartDate() == null || scheduler.getMinute() == null) {
            return;
        }

        // shift the start date by the user's offset
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTime(scheduler.getStartDate());
        // Uses the original stored hour, not the shifted one.
        fromCal.set(Calendar.HOUR_OF_DAY, hour);
        fromCal.set(Calendar.MINUTE, scheduler.getMinute());

        Date startDateUserTz = new Date(fromCal.getTime().getTime() + offsetMillis);
        Calendar toCal = Calendar.getInstance();
        toCal.setTime(startDateUserTz);

        // offset days of week according to change in hour
        int daysOffset = toCal.get(Calendar.DAY_OF_YEAR) - fromCal.get(Calendar.DAY_OF_YEAR);
        if (toCal.get(Calendar.YEAR) != fromCal.get(Calendar.YEAR)) {
            daysOffset = Integer.signum(toCal.get(Calendar.YEAR) - fromCal.get(Calendar.YEAR));
        }
        List<DaysOfWeekEnum> daysOfWeek = DaysOfWeekEnum.fromDaysSum(scheduler.getDaysOfWeek());
        List<DaysOfWeekEnum> offsetDaysOfWeek = new ArrayList<>();
        for (DaysOfWeekEnum day : daysOfWeek) {
            offsetDaysOfWeek.add(day.offset(daysOffset));
        }
        scheduler.setDaysOfWeek(DaysOfWeekEnum.getDaysSum(offsetDaysOfWeek));
    }

    /**
     * Returns authenticated user's time zone. If time zone cannot be identified, default {@code UTC} timezone is returned in order to don't throw an Exception
     *
     * @return user's time zone. If time zone cannot be identified, default {@code UTC} timezone is returned in order to don't throw an Exception
     */
    public static TimeZone getUserTimezone() {
        // Falls back to UTC when no user zone can be found.
        return getUserTimezone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns authenticated user's time zone. If {@link LordeTiaUserDetails} are not specified as authentication details or authenticated used does not exists
     * or it is anonymousUser or time zone cannot be identified, {@code fallbackTimeZone} is returned in order to don't throw an Exception
     *
     * @param fallbackTimeZone timezone to be returned if authentication does not contain information about timezone
     *
     * @return user's time zone. If {@link LordeTiaUserDetails} are not specified as authentication details or authenticated used does not exists
     * or it is anonymousUser or time zone cannot be identified, {@code fallbackTimeZone} is returned in order to don't throw an Exception
     *
     */
    public static TimeZone getUserTimezone(TimeZone fallbackTimeZone) {
        // Order matters: an anonymous String principal gives the fallback, then a
        // LordeTiaUserDetails principal, then the details; anything else gives the fallback.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() != null) {
            if (authentication.getPrincipal() instanceof String && "anonymousUser".equals(authentication.getPrincipal())) {
                return fallbackTimeZone;
            }
            if (authentication.getPrincipal() instanceof LordeTiaUserDetails) {
                return ((LordeTiaUserDetails) authentication.getPrincipal()).getTimezone();
            }
            if (authentication.getDetails() instanceof LordeTiaUserDetails) {
                return ((LordeTiaUserDetails) authentication.getDetails()).getTimezone();
            } else {
                return fallbackTimeZone;
            }
        } else {
            return fallbackTimeZone;
        }
    }

    /**
     * Returns authenticated user's time zone ID. {@link #getUserTimezone()}
     *
     * @return user's time zone ID
     */
    public static String getUserTimezoneString(){
        return getUserTimezone().getID();
    }

    /**
     * Returns authenticated user's time zone offset. {@link #getUserTimezone()}
     *
     * @return user's time zone offset
     */
    public static int getUserTimezoneOffset(){
        // Milliseconds at the current instant, so the value includes DST when it applies.
        return getUserTimezone().getOffset(new Date().getTime());
    }

    /**
     * Returns time zone offset as String in format [+-] HH:MM
     * @param timezone timezone for which the offset will be returned
     * @return offset of the timezone
     */
    public static String getOffset(final TimeZone timezone) {
        Calendar cal = Calendar.getInstance(timezone);
        int offsetInMillis = timezone.getOffset(cal.getTimeInMillis());
        // Integer division truncates toward zero and abs is applied afterwards. Example:
        // -12,600,000 ms gives 3 and 30, which becomes "-03:30".
        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
        return offset;
    }
}
