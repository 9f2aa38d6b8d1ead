package com.lordeTia.service.scheduler.configure;

import com.lordeTia.service.scheduler.TargetTimezone;
import com.lordeTia.web.synchronization.form.SchedulerForm;

import java.util.TimeZone;

/**
 * Rewrites the form's begin date, sync time and weekly days in place, so they describe the same
 * moment in the other timezone.
 */
public interface TimezoneConfigurator {

  /**
   * Made the scheduler date & time {@code targetTimezone}.
   *
   * <br> Valid combinations are SERVER-USER or USER-SERVER.
   */
  void offsetSchedulerTimezone(SchedulerForm schedulerForm, TargetTimezone targetTimezone);

  /**
   * Made the scheduler date & time {@code targetTimezone}.
   *
   * <br> Valid combinations are SERVER-USER or USER-SERVER.
   */
  void offsetSchedulerTimezone(SchedulerForm schedulerForm, TargetTimezone targetTimezone, TimeZone fallbackTimeZone);

}
