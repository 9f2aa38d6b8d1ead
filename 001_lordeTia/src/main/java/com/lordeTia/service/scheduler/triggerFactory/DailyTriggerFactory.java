/*
 * Puts a once-a-day Quartz schedule on the trigger builder for DAILY schedulers, choosing one of
 * three strategies by a property. Both UTC strategies fire every 24 hours from a start time. For
 * UTC_ORIGINAL that time is the hour, minute and second stored on the entity. For UTC it comes
 * from TimeZoneOffsetUtils.offsetToUtc. USER instead builds a daily cron expression from the time
 * given by offsetToUserTimeZone and evaluates it in the user timezone. The fallback timezone comes
 * from the base class's getUpdatedByTimeZone. Every strategy uses Quartz's ignore-misfire policy.
 */
package com.lordeTia.service.scheduler.triggerFactory;

import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.util.TimezoneUtils;

import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.joda.time.LocalTime;
import org.quartz.CronScheduleBuilder;
import org.quartz.DailyTimeIntervalScheduleBuilder;
import org.quartz.TimeOfDay;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * lordeTia.scheduler.dailySchedulerTimeZone can be UTC_ORIGINAL, UTC or USER where
 * <br> UTC_ORIGINAL -> DailyTimeIntervalScheduler with the stored time is used
 * <br> UTC -> DailyTimeIntervalScheduler with the time offset to UTC is used
 * <br> USER -> we use CRON with appropriate expression and timezone
 */
@Component
public class DailyTriggerFactory extends TriggerFactory {

  @Autowired
  private TimeZoneOffsetUtils timeZoneOffsetUtils;

  @Value("${lordeTia.scheduler.dailySchedulerTimeZone:UTC_ORIGINAL}")
  private SchedulerTimeZone schedulerTimeZone = SchedulerTimeZone.UTC_ORIGINAL;

  @Override
  protected void setupTriggerBuilder(SchedulerEntity scheduler, SynchronizationEntity sync,
      TriggerBuilder<Trigger> triggerBuilder) {

    // assertTime runs for every strategy, before any timezone is resolved or schedule built.
    timeZoneOffsetUtils.assertTime(scheduler);

    TimeZone fallbackTimeZone = getUpdatedByTimeZone(sync);

    switch (schedulerTimeZone) {
      case UTC_ORIGINAL:
        scheduleInUtcOriginal(scheduler, triggerBuilder);
        break;
      case UTC:
        scheduleInUtc(scheduler, triggerBuilder, fallbackTimeZone);
        break;
      case USER:
        scheduleInUserTimeZone(scheduler, triggerBuilder, fallbackTimeZone);
        break;
      // A value other than the three handled leaves the builder with no schedule.
      default:
        break;
    }
  }

  private void scheduleInUtc(SchedulerEntity scheduler, TriggerBuilder<Trigger> triggerBuilder,
      TimeZone fallbackTimeZone) {

    TimeZoneOffsetUtils.UtcDateTime utcDateTime = timeZoneOffsetUtils.offsetToUtc(scheduler, fallbackTimeZone);

    // Only the hour, minute and second of the UTC date-time are used; its date part is dropped.
    ZonedDateTime dateTime = utcDateTime.dateTime();
    DailyTimeIntervalScheduleBuilder schedule = DailyTimeIntervalScheduleBuilder.dailyTimeIntervalSchedule();
    dailyTimeIntervalSchedule:
    {
      // A 24-hour interval from the daily start time gives one firing per day.
      schedule.startingDailyAt(new TimeOfDay(dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond()))
          .withIntervalInHours(24);
      schedule.withMisfireHandlingInstructionIgnoreMisfires();
    }

    triggerBuilder.withSchedule(schedule);
  }

  private void scheduleInUtcOriginal(SchedulerEntity scheduler, TriggerBuilder<Trigger> triggerBuilder) {
    // The stored fields are unboxed into int, so they must be non-null here; the form configurator
    // sets them to null when the form has no sync time.
    int hour = scheduler.getHour();
    int minute = scheduler.getMinute();
    int second = scheduler.getSecond();

    DailyTimeIntervalScheduleBuilder schedule = DailyTimeIntervalScheduleBuilder.dailyTimeIntervalSchedule();
    dailyTimeIntervalSchedule:
    {
      schedule.startingDailyAt(new TimeOfDay(hour, minute, second))
          .withIntervalInHours(24);
      schedule.withMisfireHandlingInstructionIgnoreMisfires();
    }

    triggerBuilder.withSchedule(schedule);
  }

  private void scheduleInUserTimeZone(SchedulerEntity scheduler, TriggerBuilder<Trigger> triggerBuilder,
      TimeZone fallbackTimeZone) {

    TimeZoneOffsetUtils.UserZoneDateTime userZoneDateTime =
        timeZoneOffsetUtils.offsetToUserTimeZone(
            scheduler,
            fallbackTimeZone
        );

    LocalTime syncTime = userZoneDateTime.time();

    // The fields are seconds, minutes, hours, day-of-month (?), month, day-of-week and year. For
    // example, 14:05:30 gives "30 5 14 ? * * *", which fires every day at that time.
    String cronExpression =
        syncTime.getSecondOfMinute() + " "
            + syncTime.getMinuteOfHour() + " "
            + syncTime.getHourOfDay() + " "
            + "? * * *";

    // Evaluating the cron in the user timezone keeps the firing at that local wall-clock time
    // across DST changes.
    CronScheduleBuilder schedule = CronScheduleBuilder.cronSchedule(cronExpression)
        .inTimeZone(TimezoneUtils.getUserTimezone(fallbackTimeZone));

    schedule.withMisfireHandlingInstructionIgnoreMisfires();

    triggerBuilder.withSchedule(schedule);
  }

  @Override
  public boolean supports(Object type) {
    // Only the DAILY constant matches, by reference; anything else, including null, gives false.
    return type == SchedulerDefinitionType.DAILY;
  }
}
