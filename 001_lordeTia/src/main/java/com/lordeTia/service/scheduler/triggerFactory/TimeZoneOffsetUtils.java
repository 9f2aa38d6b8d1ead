/*
 * Converts a stored scheduler time and weekday set for the monthly and weekly trigger factories,
 * and holds the checks they run first. Both conversions copy the entity into a SchedulerForm and
 * pass it to TimezoneConfigurator with the user-zone target, then read the form's sync time and
 * weekdays. offsetToUtc puts that time on today's date in the user zone, converts it to the server
 * zone and shifts the weekdays by the change in weekday. offsetToUserTimeZone returns the time and
 * days as the form holds them. Entity time fields are unboxed, so assertTime must run first.
 */
package com.lordeTia.service.scheduler.triggerFactory;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.service.DaysOfWeekEnum;
import com.lordeTia.service.scheduler.TargetTimezone;
import com.lordeTia.service.scheduler.configure.TimezoneConfigurator;
import com.lordeTia.util.TimezoneUtils;
import com.lordeTia.web.synchronization.form.SchedulerForm;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.LocalTime;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.Assert;

@Configuration
public class TimeZoneOffsetUtils {

    private final TimezoneConfigurator timezoneConfigurator;

    public TimeZoneOffsetUtils(TimezoneConfigurator timezoneConfigurator) {
        this.timezoneConfigurator = timezoneConfigurator;
    }


    public UtcDateTime offsetToUtc(SchedulerEntity scheduler, TimeZone fallbackTimeZone){
        SchedulerForm form = schedulerFormFromEntity(scheduler);
        timezoneConfigurator.offsetSchedulerTimezone(form,
                TargetTimezone.USER_TIMEZONE, fallbackTimeZone);

        ZoneId userZoneId = TimezoneUtils.getUserTimezone(fallbackTimeZone).toZoneId();

        // Today's midnight in the user zone; adding the sync time gives today's firing there,
        // which is then expressed in the server zone.
        ZonedDateTime nowWithoutTime = ZonedDateTime.now(userZoneId).truncatedTo(ChronoUnit.DAYS);
        DayOfWeek dayOfWeek = nowWithoutTime.getDayOfWeek();

        LocalTime syncTime = form.getSyncTime();
        ZonedDateTime dateTimeUtc = nowWithoutTime
                .plusHours(syncTime.getHourOfDay())
                .plusMinutes(syncTime.getMinuteOfHour())
                .plusSeconds(syncTime.getSecondOfMinute())
                .withZoneSameInstant(TimezoneUtils.getServerTimezone().toZoneId());

        DayOfWeek dayOfWeekUtc = dateTimeUtc.getDayOfWeek();

        // Example: user Monday (1) becoming Sunday (7) on the server gives 7 - 1 = 6, which moves
        // Monday to Sunday.
        int diffDays = dayOfWeekUtc.getValue() - dayOfWeek.getValue();

        List<DaysOfWeekEnum> daysOfWeekUtc = DaysOfWeekEnum.offset(form.getWeeklySyncDays(), diffDays);

        // copyOf gives the record its own list and rejects null elements.
        return new UtcDateTime(dateTimeUtc, ImmutableList.copyOf(daysOfWeekUtc));
    }

    public UserZoneDateTime offsetToUserTimeZone(SchedulerEntity scheduler, TimeZone fallbackTimeZone){
        SchedulerForm form = schedulerFormFromEntity(scheduler);
        timezoneConfigurator.offsetSchedulerTimezone(form,
                TargetTimezone.USER_TIMEZONE, fallbackTimeZone);

        // A null day list becomes empty instead of failing in copyOf.
        List<DaysOfWeekEnum> days = form.getWeeklySyncDays() != null ? form.getWeeklySyncDays() : ImmutableList.of();
        return new UserZoneDateTime(form.getSyncTime(), ImmutableList.copyOf(days));
    }

    /**
     * Sync time as a server-zone date-time on today's date, with weekdays shifted to that zone.
     */
    public record UtcDateTime(ZonedDateTime dateTime, ImmutableList<DaysOfWeekEnum> days) {}

    /**
     * Sync time and weekdays as the form holds them after the configurator call.
     */
    public record UserZoneDateTime(LocalTime time, ImmutableList<DaysOfWeekEnum> days) {}


    /**
     * The weekday sum stays boxed and reaches fromDaysSum as stored, null included; only the time
     * fields are unboxed.
     */
    private SchedulerForm schedulerFormFromEntity(SchedulerEntity scheduler) {
        int hour = scheduler.getHour();
        int minute = scheduler.getMinute();
        int second = scheduler.getSecond();

        Integer weekDays = scheduler.getDaysOfWeek();

        SchedulerForm form = new SchedulerForm();
        form.setBeginDate(scheduler.getStartDate());
        form.setSyncTime(new LocalTime(hour, minute, second));
        form.setWeeklySyncDays(DaysOfWeekEnum.fromDaysSum(weekDays));
        return form;
    }

    //-----------------------------------------------------------------------------------------
    // Utils
    //-----------------------------------------------------------------------------------------

    public void assertTime(SchedulerEntity scheduler){
        // Failures throw IllegalArgumentException from Spring's Assert.
        Integer hour = scheduler.getHour();
        Integer minute = scheduler.getMinute();
        Integer second = scheduler.getSecond();

        Assert.notNull(hour, "Scheduler.hour cannot be null");
        Assert.notNull(minute, "Scheduler.minute cannot be null");
        Assert.notNull(second, "Scheduler.second cannot be null");

        Assert.isTrue(hour >= 0 && hour < 24, "Scheduler.hour must be between 0 and 23");
        Assert.isTrue(minute >= 0 && minute < 60, "Scheduler.minute must be between 0 and 59");
        Assert.isTrue(second >= 0 && second < 60, "Scheduler.second must be between 0 and 59");
    }

    /**
     * Rejects a null or zero weekday sum and any sum of 128 or more; WeeklyTriggerFactory runs
     * this, MonthlyTriggerFactory does not.
     */
    public void assertDays(SchedulerEntity scheduler){
        Integer weekDays = scheduler.getDaysOfWeek();

        Assert.notNull(weekDays, "Scheduler.DaysOfWeek can't be null");
        Assert.isTrue(weekDays > 0 && weekDays < 128, "Scheduler.DaysOfWeek must be between 1 and 127");
    }
}
