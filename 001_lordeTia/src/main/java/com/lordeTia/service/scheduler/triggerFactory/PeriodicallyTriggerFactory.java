/*
 * Builds a Quartz simple schedule that repeats forever every stored period of minutes, starting
 * from the stored start date plus optional hour, minute and second offsets. createTrigger calls
 * setTriggerStartTime before setupTriggerBuilder. The start is moved forward by whole periods
 * until it is no longer in the past, so firings stay on the grid of the original start.
 */
package com.lordeTia.service.scheduler.triggerFactory;

import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.util.DateTimeProvider;

import java.util.Date;

import org.joda.time.DateTime;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * <p>
 * Triggers will fire repeatedly, every scheduler period in minutes.
 * Trigger will start based on start_at sync field. It will not start in the past.
 */
@Component
public class PeriodicallyTriggerFactory extends TriggerFactory {

    @Autowired
    private DateTimeProvider dateTimeProvider;


    public PeriodicallyTriggerFactory() {
    }

    /**
     * Sets the clock source directly; the no-argument constructor leaves it to field injection.
     */
    public PeriodicallyTriggerFactory(DateTimeProvider dateTimeProvider) {
        this.dateTimeProvider = dateTimeProvider;
    }


    @Override
    protected void setupTriggerBuilder(SchedulerEntity scheduler, SynchronizationEntity sync, TriggerBuilder<Trigger> builder) {

        Assert.notNull(scheduler.getPeriod(), "Scheduler.period can't be null");

        int period = scheduler.getPeriod();

        Assert.isTrue(period > 0, "Scheduler.period must be greater than 0");

        SimpleScheduleBuilder schedule = SimpleScheduleBuilder.repeatMinutelyForever();

        schedule.withMisfireHandlingInstructionIgnoreMisfires();

        // Replaces the one-minute interval of repeatMinutelyForever; repeating forever, the
        // trigger has no end of its own.
        schedule.withIntervalInMinutes(period);

        builder.withSchedule(schedule);
    }

    @Override
    protected void setTriggerStartTime(SchedulerEntity scheduler, TriggerBuilder<Trigger> triggerBuilder) {

        // StartDate must be set
        if (scheduler.getStartDate() == null) {
            return;
        }
        DateTime startDateTime = new DateTime(scheduler.getStartDate());

        // Offsets add to the start date: a start at 00:00 with hour 9 and minute 30 gives 09:30
        // that day; null offsets are skipped.
        if (scheduler.getHour() != null) {
            startDateTime = startDateTime.plusHours(scheduler.getHour());
        }
        if (scheduler.getMinute() != null) {
            startDateTime = startDateTime.plusMinutes(scheduler.getMinute());
        }
        if (scheduler.getSecond() != null) {
            startDateTime = startDateTime.plusSeconds(scheduler.getSecond());
        }

        triggerBuilder.startAt(getScheduleTime(startDateTime, scheduler.getPeriod()));

    }

    /**
     * Check if the start time is in future, if not, adds period to start time.
     */
    private Date getScheduleTime(DateTime startDateTime, int period) {

        // a non-positive period is rejected later in setupTriggerBuilder
        if (period <= 0) {
            return startDateTime.toDate();
        }

        // Start 08:00, period 30 and now 09:10 step through 08:30 and 09:00 to 09:30; a start
        // equal to now is kept, and the guard above stops a zero period from looping forever.
        while (startDateTime.isBefore(new DateTime(dateTimeProvider.getCurrentDate()))) {
            startDateTime = startDateTime.plusMinutes(period);
        }

        return startDateTime.toDate();
    }

    @Override
    public boolean supports(Object type) {
        return type == SchedulerDefinitionType.PERIODICALLY;
    }
}
