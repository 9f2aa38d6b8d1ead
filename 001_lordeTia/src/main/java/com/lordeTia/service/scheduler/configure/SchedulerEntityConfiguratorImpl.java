/*
 * Copies a scheduler form onto an existing scheduler entity in place. The schedule type, execution
 * type, offset, start date, cron expression and period are overwritten every time, even with null.
 * The sync time is split into hour, minute and second fields, and the weekly day list is collapsed
 * into one value by DaysOfWeekEnum.getDaysSum; both are cleared to null when the form lacks them.
 * Monthly fields are written only for the MONTHLY type, and then only those matching the chosen
 * rule.
 */
package com.lordeTia.service.scheduler.configure;

import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.service.DaysOfWeekEnum;
import com.lordeTia.service.MonthlySchedulerRulesEnum;
import com.lordeTia.web.synchronization.form.SchedulerForm;

import java.util.List;

import org.joda.time.LocalTime;
import org.springframework.stereotype.Component;

@Component
public class SchedulerEntityConfiguratorImpl implements SchedulerEntityConfigurator {

  @Override
  public void configureSchedulerEntity(SchedulerEntity schedulerEntity, SchedulerForm schedulerForm) {
    schedulerEntity.setSchedulerDefinitionType(schedulerForm.getSchedulerType());

    schedulerEntity.setExecutionType(schedulerForm.getExecutionType());
    schedulerEntity.setSyncFromOffset(schedulerForm.getSyncFromOffset());
    schedulerEntity.setStartDate(schedulerForm.getBeginDate());

    schedulerEntity.setCronExpression(schedulerForm.getCronExpression());

    schedulerEntity.setPeriod(schedulerForm.getPeriodicallyInterval());

    // A null sync time clears all three fields, so a time stored earlier does not survive a form
    // that omits it.
    LocalTime syncTime = schedulerForm.getSyncTime();
    if (syncTime != null) {
      schedulerEntity.setHour(syncTime.getHourOfDay());
      schedulerEntity.setMinute(syncTime.getMinuteOfHour());
      schedulerEntity.setSecond(syncTime.getSecondOfMinute());
    } else {
      schedulerEntity.setHour(null);
      schedulerEntity.setMinute(null);
      schedulerEntity.setSecond(null);
    }

    List<DaysOfWeekEnum> dayList = schedulerForm.getWeeklySyncDays();
    if (dayList != null) {
      schedulerEntity.setDaysOfWeek(DaysOfWeekEnum.getDaysSum(dayList));
    } else {
      schedulerEntity.setDaysOfWeek(null);
    }

    // For any other type, monthlyRule, dayOfMonth, weekOfMonth and dayOfWeek keep whatever values
    // the entity already had; they are not cleared.
    if ((SchedulerDefinitionType.MONTHLY).equals(schedulerForm.getSchedulerType())) {

      MonthlySchedulerRulesEnum rule = schedulerForm.getMonthlySchedulerRule();
      schedulerEntity.setMonthlyRule(rule);

      // With a null rule neither branch runs, so only monthlyRule is written, as null.
      if (MonthlySchedulerRulesEnum.DAY_OF_MONTH.equals(rule)) {
        schedulerEntity.setDayOfMonth(schedulerForm.getDayOfMonth());
      } else if (MonthlySchedulerRulesEnum.DAY_OF_WEEK.equals(rule)) {
        schedulerEntity.setWeekOfMonth(schedulerForm.getWeekOfMonth());
        // The day is stored as its cron value from DaysOfWeekEnum, not as the enum constant.
        schedulerEntity.setDayOfWeek(DaysOfWeekEnum.getCronValue(schedulerForm.getDayOfWeek()));
      }
    }
  }
}
