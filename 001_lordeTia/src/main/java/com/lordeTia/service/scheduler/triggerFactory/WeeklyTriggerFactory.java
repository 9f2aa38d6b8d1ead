/*
 * Builds the Quartz schedule for weekly synchronizations that fire once a day on a stored set of
 * weekdays at a stored time. setupTriggerBuilder validates the time and weekday sum, then picks a
 * mode from SchedulerTimeZone, read from the same property as MonthlyTriggerFactory. UTC_ORIGINAL
 * and UTC build a daily-interval schedule on java.util.Calendar weekday numbers; UTC first moves
 * time and weekdays into the server zone through TimeZoneOffsetUtils. USER writes a cron
 * expression with the user's time and weekday abbreviations, evaluated in the user zone.
 */
package com.lordeTia.service.scheduler.triggerFactory;

import static java.util.Calendar.FRIDAY;
import static java.util.Calendar.MONDAY;
import static java.util.Calendar.SATURDAY;
import static java.util.Calendar.SUNDAY;
import static java.util.Calendar.THURSDAY;
import static java.util.Calendar.TUESDAY;
import static java.util.Calendar.WEDNESDAY;
import static org.quartz.CronScheduleBuilder.cronSchedule;
import static org.quartz.DailyTimeIntervalScheduleBuilder.dailyTimeIntervalSchedule;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.DaysOfWeekEnum;
import com.lordeTia.util.TimezoneUtils;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.joda.time.LocalTime;
import org.quartz.CronScheduleBuilder;
import org.quartz.DailyTimeIntervalScheduleBuilder;
import org.quartz.TimeOfDay;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class WeeklyTriggerFactory extends TriggerFactory {

    @Autowired
    private TimeZoneOffsetUtils timeZoneOffsetUtils;

    @Value("${lordeTia.scheduler.dailySchedulerTimeZone:UTC_ORIGINAL}")
    private SchedulerTimeZone schedulerTimeZone = SchedulerTimeZone.UTC_ORIGINAL;


    @Override
    protected void setupTriggerBuilder(SchedulerEntity scheduler, SynchronizationEntity sync,
            TriggerBuilder<Trigger> builder) {

        // Validate scheduler time details
        timeZoneOffsetUtils.assertTime(scheduler);
        // Weekly schedules also depend on the weekday sum, so zero and values of 128 or more are
        // rejected here.
        timeZoneOffsetUtils.assertDays(scheduler);

        TimeZone fallbackTimeZone = getUpdatedByTimeZone(sync);
        switch (schedulerTimeZone) {
            case UTC_ORIGINAL:
                scheduleInUtcOriginal(scheduler, builder);
                break;
            case UTC:
                scheduleInUtc(scheduler, builder, fallbackTimeZone);
                break;
            case USER:
                scheduleInUserTimeZone(scheduler, builder, fallbackTimeZone);
                break;
        }
    }

    private void scheduleInUtcOriginal(SchedulerEntity scheduler, TriggerBuilder<Trigger> builder) {
        DailyTimeIntervalScheduleBuilder schedule = dailyTimeIntervalSchedule();

        int hour = scheduler.getHour();
        int minute = scheduler.getMinute();
        int second = scheduler.getSecond();
        int weekDays = scheduler.getDaysOfWeek();

        // Stored time and weekdays are used as they are; a 24-hour interval leaves one firing per
        // selected day, since the next would fall past the end of that day.
        schedule
                .onDaysOfTheWeek(getDaysOfTheWeek(weekDays))
                .startingDailyAt(new TimeOfDay(hour, minute, second))
                .withIntervalInHours(24);

        schedule.withMisfireHandlingInstructionIgnoreMisfires();

        builder.withSchedule(schedule);
    }

    private void scheduleInUtc(SchedulerEntity scheduler,
            TriggerBuilder<Trigger> builder,
            TimeZone fallbackTimeZone) {

        // Time and weekdays come back already moved into the server zone; the weekdays are summed
        // again so getDaysOfTheWeek can decode them.
        TimeZoneOffsetUtils.UtcDateTime utcDateTime = timeZoneOffsetUtils.offsetToUtc(scheduler, fallbackTimeZone);

        ZonedDateTime dateTime = utcDateTime.dateTime();
        ImmutableList<DaysOfWeekEnum> daysOfWeek = utcDateTime.days();

        DailyTimeIntervalScheduleBuilder schedule = dailyTimeIntervalSchedule();
        schedule
                .onDaysOfTheWeek(getDaysOfTheWeek(DaysOfWeekEnum.getDaysSum(daysOfWeek)))
                .startingDailyAt(new TimeOfDay(dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond()))
                .withIntervalInHours(24);

        schedule.withMisfireHandlingInstructionIgnoreMisfires();

        builder.withSchedule(schedule);
    }

    private void scheduleInUserTimeZone(SchedulerEntity scheduler,
            TriggerBuilder<Trigger> builder,
            TimeZone fallbackTimeZone) {

        TimeZoneOffsetUtils.UserZoneDateTime userZoneDateTime = timeZoneOffsetUtils.offsetToUserTimeZone(scheduler, fallbackTimeZone);

        LocalTime time = userZoneDateTime.time();
        ImmutableList<DaysOfWeekEnum> days = userZoneDateTime.days();


        // The enum constants are full English day names, so their first three letters are
        // abbreviations Quartz accepts; MONDAY and WEDNESDAY give MON,WED.
        String daysCsv = days.stream()
                .map(it -> it.name().substring(0, 3))
                .collect(Collectors.joining(","));

        // "second minute hour dayOfTheMonth month dayOfTheWeekCsv year"
        String cronExpression = time.getSecondOfMinute()
                + " " + time.getMinuteOfHour()
                + " " + time.getHourOfDay()
                + " ? * " + daysCsv
                + " *";

        // Example: 09:30:00 on MON,WED gives 0 30 9 ? * MON,WED *, firing at 09:30 on those days
        // in the zone from TimezoneUtils.getUserTimezone().
        CronScheduleBuilder schedule = cronSchedule(cronExpression).inTimeZone(TimezoneUtils.getUserTimezone());
        schedule.withMisfireHandlingInstructionIgnoreMisfires();

        builder.withSchedule(schedule);

    }

    @Override
    public boolean supports(Object type) {
        return type == SchedulerDefinitionType.WEEKLY;
    }


    /**
     * Decodes the weekday sum into java.util.Calendar day numbers (SUNDAY 1 to SATURDAY 7), the
     * form onDaysOfTheWeek takes; the unqualified day names below are the statically imported
     * Calendar constants.
     */
    private Set<Integer> getDaysOfTheWeek(int days) {

        Set<Integer> set = new HashSet<>();

        addDayToSet(DaysOfWeekEnum.MONDAY, days, MONDAY, set);
        addDayToSet(DaysOfWeekEnum.TUESDAY, days, TUESDAY, set);
        addDayToSet(DaysOfWeekEnum.WEDNESDAY, days, WEDNESDAY, set);
        addDayToSet(DaysOfWeekEnum.THURSDAY, days, THURSDAY, set);
        addDayToSet(DaysOfWeekEnum.FRIDAY, days, FRIDAY, set);
        addDayToSet(DaysOfWeekEnum.SATURDAY, days, SATURDAY, set);
        addDayToSet(DaysOfWeekEnum.SUNDAY, days, SUNDAY, set);

        return set;
    }

    /**
     * Adds the Calendar number when DaysOfWeekEnum reports the day as part of the sum; the set
     * keeps each number once.
     */
    private void addDayToSet(DaysOfWeekEnum day, int daysSum, int calendarDay, Set<Integer> set) {
        if (day.isInDays(daysSum)) {
            set.add(calendarDay);
        }
    }

}
