/*
 * Turns a stored scheduler into a one-line English description of when it runs, and format puts
 * the localized label of its execution type in front. getTimingInfo first maps the entity to a
 * form in the user's timezone. The begin date, sync time and weekly days shown come from that
 * form, while the period, cron expression and monthly rule are read from the entity itself. Weekly
 * and monthly details come from getCommaSeparatedDays and getMonthlyInfo, which localize day and
 * week names through LocalizationHelper.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.dozer.SchedulerMapper;
import com.lordeTia.service.DaysOfWeekEnum;
import com.lordeTia.service.MonthlySchedulerRulesEnum;
import com.lordeTia.util.LocalizationHelper;
import com.lordeTia.web.synchronization.form.SchedulerForm;

import java.text.SimpleDateFormat;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SchedulerFormatter {

    @Autowired
    private SchedulerMapper schedulerMapper;

    @Autowired
    private LocalizationHelper localizationHelper;

    public String getTimingInfo(SchedulerEntity scheduler) {
        // Built per call because SimpleDateFormat keeps mutable state and is not meant to be
        // shared between threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");

        SchedulerForm schedulerForm = schedulerMapper.fromEntityToFormInUserTimezone(scheduler);
        String activeSince = "since " + simpleDateFormat.format(schedulerForm.getBeginDate());
        // A missing sync time falls back to midnight, so it prints "at 00:00"; hour 7 and minute 5
        // become "at 07:05" through the two-digit padding below.
        int hour = schedulerForm.getSyncTime() != null ? schedulerForm.getSyncTime().getHourOfDay() : 0;
        int minute = schedulerForm.getSyncTime() != null ? schedulerForm.getSyncTime().getMinuteOfHour() : 0;
        String time = "at " + String.format("%02d", hour) + ":" + String.format("%02d", minute);

        StringBuilder sb = new StringBuilder();
        // A definition type that matches none of these branches, including null, leaves the
        // builder empty, and the method then returns an empty string.
        if (scheduler.getSchedulerDefinitionType() == SchedulerDefinitionType.MANUALLY) {
            sb.append("Manually");
        } else if (scheduler.getSchedulerDefinitionType() == SchedulerDefinitionType.DAILY) {
            sb.append("Daily ")
                    .append(activeSince)
                    .append(" ")
                    .append(time);
        } else if (scheduler.getSchedulerDefinitionType() == SchedulerDefinitionType.PERIODICALLY) {
            // Periodic text has no clock time: a period of 15 gives "every 15 minutes".
            sb.append("Periodically ")
                    .append(activeSince)
                    .append(" every ")
                    .append(scheduler.getPeriod())
                    .append(" minutes");
        } else if (scheduler.getSchedulerDefinitionType() == SchedulerDefinitionType.CRON) {
            sb.append("Cron ")
                    .append(activeSince)
                    .append(" with execution pattern (")
                    .append(scheduler.getCronExpression())
                    .append(")");
        } else if (scheduler.getSchedulerDefinitionType() == SchedulerDefinitionType.WEEKLY) {
            // The form's selected days are packed into one sum by getDaysSum and unpacked by
            // getCommaSeparatedDays into localized names joined by ", ".
            sb.append("Weekly ")
                    .append(activeSince)
                    .append(" ")
                    .append(time)
                    .append(" on ")
                    .append(getCommaSeparatedDays(DaysOfWeekEnum.getDaysSum(schedulerForm.getWeeklySyncDays())));
        } else if (scheduler.getSchedulerDefinitionType() == SchedulerDefinitionType.MONTHLY) {
            sb.append("Monthly ")
                    .append(activeSince)
                    .append(" ")
                    .append(time)
                    .append(" on ")
                    .append(getMonthlyInfo(scheduler));
        }
        return sb.toString();
    }

    public Object getCommaSeparatedDays(Integer daysOfWeek) {
        return DaysOfWeekEnum.fromDaysSum(daysOfWeek)
                .stream()
                .map(it -> localizationHelper.localize(it.getKey(), null))
                .collect(Collectors.joining(", "));
    }

    public Object getMonthlyInfo(SchedulerEntity scheduler) {
        MonthlySchedulerRulesEnum rule = scheduler.getMonthlyRule();
        // The switch throws NullPointerException when no monthly rule is set; DAY_OF_MONTH with
        // day 3 gives "every 3. day of the month".
        return switch (rule) {
            case FIRST_DAY -> "the first day of each month";
            case LAST_DAY -> "the last day of each month";
            case DAY_OF_MONTH -> "every " + scheduler.getDayOfMonth() + ". day of the month";
            case DAY_OF_WEEK ->
                    "every " + localizationHelper.localize(scheduler.getWeekOfMonth().getRbKey(), null) + " week of month on " +
                            localizationHelper.localize(DaysOfWeekEnum.getFromCronValue(scheduler.getDayOfWeek()).getKey(), null);
        };
    }

    public String format(SchedulerEntity schedulerToFormat) {
        // Without an execution type, the incremental synchronization label is used, so the result
        // is a label, then ", ", then the timing text.
        String labelKey = schedulerToFormat.getExecutionType() != null ?
            schedulerToFormat.getExecutionType().getLabel() : LoadExecutionType.INCREMENTAL_SYNCHRONIZATION.getLabel();
        return localizationHelper.localize(labelKey, new String[0]) + ", " + getTimingInfo(schedulerToFormat);
    }

}
