/*
 * Builds the Quartz cron schedule for monthly synchronizations: the 1st, the last or a stored day
 * of the month, or a given weekday of a given week. The inherited createTrigger calls
 * setupTriggerBuilder. It checks the stored time and then picks a mode from the configured
 * SchedulerTimeZone. UTC_ORIGINAL uses the stored fields as they are in the server zone. UTC
 * converts the user's time into the server zone and shifts the day fields to match. USER keeps the
 * user's fields and evaluates the cron in the user's zone. Every mode ends in
 * addCronScheduleToBuilder, which formats and attaches the expression.
 */
package com.lordeTia.service.scheduler.triggerFactory;

import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.DaysOfWeekEnum;
import com.lordeTia.service.MonthlySchedulerRulesEnum;
import com.lordeTia.util.TimezoneUtils;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

import org.joda.time.LocalTime;
import org.quartz.CronScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class MonthlyTriggerFactory extends TriggerFactory {

    @Autowired
    private TimeZoneOffsetUtils timeZoneOffsetUtils;

    /**
     * Spring maps the property text to the constant by name, defaulting to UTC_ORIGINAL;
     * WeeklyTriggerFactory reads the same property, so both factories share one mode.
     */
    @Value("${lordeTia.scheduler.dailySchedulerTimeZone:UTC_ORIGINAL}")
    private SchedulerTimeZone schedulerTimeZone = SchedulerTimeZone.UTC_ORIGINAL;


    @Override
    protected void setupTriggerBuilder(SchedulerEntity scheduler, SynchronizationEntity sync,
            TriggerBuilder<Trigger> builder) {

        // Runs first so the int unboxing of hour and minute below never meets null and
        // out-of-range values stop here.
        timeZoneOffsetUtils.assertTime(scheduler);

        // Zone of the user who last updated the sync, or UTC; UTC_ORIGINAL does not use it.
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
        MonthlySchedulerRulesEnum rule = scheduler.getMonthlyRule();

        int hour = scheduler.getHour();
        int minute = scheduler.getMinute();

        String day = getCronDayPart(scheduler, rule);
        String week = getCronWeekPart(scheduler, rule);
        addCronScheduleToBuilder(builder, minute, hour, day, week, TimezoneUtils.getServerTimezone());
    }

    private void scheduleInUtc(SchedulerEntity scheduler,
            TriggerBuilder<Trigger> builder,
            TimeZone fallbackTimeZone) {

        MonthlySchedulerRulesEnum rule = scheduler.getMonthlyRule();

        // The conversion is done on today's date, so the offset applied is the one in effect when
        // the trigger is built.
        TimeZoneOffsetUtils.UtcDateTime utcDateTime = timeZoneOffsetUtils.offsetToUtc(scheduler, fallbackTimeZone);
        ZonedDateTime dateTime = utcDateTime.dateTime();

        int hour = dateTime.getHour();
        int minute = dateTime.getMinute();

        // The stored day fields are the user's. The converted time can fall on the day before or
        // after the user's day, so they move by the same number of days.
        int dayShift = (int) ChronoUnit.DAYS.between(dateTime.withZoneSameInstant(
                TimezoneUtils.getUserTimezone(fallbackTimeZone).toZoneId()).toLocalDate(), dateTime.toLocalDate());
        // Example: user zone UTC+2, server zone UTC and a stored 01:00 on day 15 give 23:00 the
        // previous day, a dayShift of -1 and day 14.
        String day = shiftCronDayPart(getCronDayPart(scheduler, rule), dayShift);
        String week = shiftCronWeekPart(getCronWeekPart(scheduler, rule), dayShift);
        addCronScheduleToBuilder(builder, minute, hour, day, week, TimezoneUtils.getServerTimezone());
    }

    private void scheduleInUserTimeZone(SchedulerEntity scheduler,
            TriggerBuilder<Trigger> builder,
            TimeZone fallbackTimeZone) {

        MonthlySchedulerRulesEnum rule = scheduler.getMonthlyRule();

        TimeZoneOffsetUtils.UserZoneDateTime userZoneDateTime = timeZoneOffsetUtils.offsetToUserTimeZone(scheduler, fallbackTimeZone);
        LocalTime time = userZoneDateTime.time();

        int hour = time.getHourOfDay();
        int minute = time.getMinuteOfHour();

        String day = getCronDayPart(scheduler, rule);
        String week = getCronWeekPart(scheduler, rule);
        // The time and days are the user's, so the expression is evaluated in the user zone.
        addCronScheduleToBuilder(builder, minute, hour, day, week, TimezoneUtils.getUserTimezone(fallbackTimeZone));
    }

    /**
     * FIRST_DAY, LAST_DAY and DAY_OF_MONTH fill this field; a missing day for DAY_OF_MONTH throws
     * IllegalArgumentException from Spring's Assert.
     */
    private String getCronDayPart(SchedulerEntity scheduler, MonthlySchedulerRulesEnum rule) {
        return switch (rule) {
            case FIRST_DAY -> "1";
            case LAST_DAY -> "L";
            case DAY_OF_MONTH -> {
                Assert.notNull(scheduler.getDayOfMonth(), "Day of month cannot be null");
                yield String.valueOf(scheduler.getDayOfMonth());
            }
            default -> "?";
        };
    }

    /**
     * Only DAY_OF_WEEK fills this field, appending the week-of-month cron value to the stored day;
     * each of the four named rules sets exactly one day field and leaves the other ?, as Quartz
     * requires.
     */
    private String getCronWeekPart(SchedulerEntity scheduler, MonthlySchedulerRulesEnum rule) {
        return switch (rule) {
            case DAY_OF_WEEK -> {
                Assert.notNull(scheduler.getDayOfWeek(), "Day of week cannot be null");
                Assert.notNull(scheduler.getWeekOfMonth(), "Week of month cannot be null");
                yield scheduler.getDayOfWeek() + scheduler.getWeekOfMonth().getCronValue();
            }
            default -> "?";
        };
    }

    /**
     * Moves the day-of-month field by dayShift (-1, 0 or 1): the day before the 1st is the last
     * day "L", the day before the last is "L-1", and the day after the last or the 31st is "1".
     */
    private String shiftCronDayPart(String day, int dayShift) {
        if (dayShift == 0 || "?".equals(day)) {
            return day;
        }
        if ("L".equals(day)) {
            return dayShift < 0 ? "L-1" : "1";
        }
        // Only a number reaches here, since getCronDayPart otherwise yields L or ?; day 15 moved
        // by -1 gives 14.
        int shifted = Integer.parseInt(day) + dayShift;
        return shifted < 1 ? "L" : String.valueOf(shifted > 31 ? 1 : shifted);
    }

    /**
     * Moves the weekday of the day-of-week field and keeps its suffix, e.g. "2#1" (first Monday)
     * moved by -1 gives "1#1" (first Sunday).
     */
    private String shiftCronWeekPart(String week, int dayShift) {
        if (dayShift == 0 || "?".equals(week)) {
            return week;
        }
        // Reads the single-digit Quartz weekday number (1 Sunday to 7 Saturday), moves it through
        // DaysOfWeekEnum and writes it back before the untouched suffix such as #1.
        DaysOfWeekEnum day = DaysOfWeekEnum.getFromCronValue(Character.getNumericValue(week.charAt(0))).offset(dayShift);
        return DaysOfWeekEnum.getCronValue(day) + week.substring(1);
    }

    private void addCronScheduleToBuilder(
            TriggerBuilder<Trigger> builder,
            int minute, int hour, String day, String week, TimeZone timeZone) {

        Assert.notNull(day, "Day must not be null");
        Assert.notNull(week, "Week must not be null");

        // Fields are second, minute, hour, day of month, month, day of week, with seconds fixed at
        // 0; minute 30, hour 9, day L, week ? give 0 30 9 L * ?, 09:30:00 on each month's last
        // day.
        String cron = String.format("0 %d %d %s * %s", minute, hour, day, week);
        // cronSchedule throws a RuntimeException when Quartz cannot parse the expression, which
        // aborts createTrigger.
        CronScheduleBuilder schedule = CronScheduleBuilder.cronSchedule(cron).inTimeZone(timeZone);
        // Quartz fires missed times as soon as it can instead of skipping them.
        schedule.withMisfireHandlingInstructionIgnoreMisfires();

        builder.withSchedule(schedule);
    }

    @Override
    public boolean supports(Object type) {
        return type == SchedulerDefinitionType.MONTHLY;
    }
}
