/*
 * Puts a Quartz cron schedule on the trigger builder passed in by the TriggerFactory base, for
 * CRON schedulers. The stored expression is evaluated either in the user timezone, with the
 * updating user's timezone as fallback, or in the server timezone, as a property selects. Quartz's
 * ignore-misfire policy is applied, so missed firings run as soon as the scheduler can.
 */
package com.lordeTia.service.scheduler.triggerFactory;

import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.scheduler.SchedulerServiceException;
import com.lordeTia.util.TimezoneUtils;

import java.util.TimeZone;

import org.quartz.CronScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Creates CRON triggers.
 * <br> The timezone is configurable via lordeTia.scheduler.cronSchedulerTimeZone property (default USER).
 */
@Component
public class CronTriggerFactory extends TriggerFactory {

  @Value("${lordeTia.scheduler.cronSchedulerTimeZone:USER}")
  private SchedulerTimeZone schedulerTimeZone = SchedulerTimeZone.USER;

  @Override
  protected void setupTriggerBuilder(SchedulerEntity scheduler, SynchronizationEntity sync,
      TriggerBuilder<Trigger> triggerBuilder) {

    String cronExpression = scheduler.getCronExpression();
    // Null or empty expressions fail here with IllegalArgumentException, before the try block, so
    // they are not wrapped in SchedulerServiceException.
    Assert.hasLength(cronExpression, "SchedulerEntity.cronExpression must not be null or empty string.");

    // Any RuntimeException from parsing or building the schedule is rethrown as
    // SchedulerServiceException that quotes the expression.
    try {

      CronScheduleBuilder cronScheduleTemplate = CronScheduleBuilder.cronSchedule(cronExpression)
          .inTimeZone(timeZone(sync));

      cronScheduleTemplate.withMisfireHandlingInstructionIgnoreMisfires();

      triggerBuilder.withSchedule(cronScheduleTemplate);
    } catch (RuntimeException e) {
      throw new SchedulerServiceException("Invalid cron expression - \"" + cronExpression + "\"", e);
    }
  }

  private TimeZone timeZone(SynchronizationEntity sync) {
    // Any setting other than USER, including UTC, selects the server timezone.
    return schedulerTimeZone == SchedulerTimeZone.USER
        ? TimezoneUtils.getUserTimezone(getUpdatedByTimeZone(sync))
        : TimezoneUtils.getServerTimezone();
  }

  @Override
  public boolean supports(Object type) {
    // Only the CRON constant matches, by reference; any other object, including null, gives false.
    return type == SchedulerDefinitionType.CRON;
  }
}
