/*
 * Template for building Quartz triggers from a stored scheduler. createTrigger checks that the
 * subclass supports the scheduler's definition type and sets identity, job and priority. It then
 * calls setTriggerStartTime and the subclass's setupTriggerBuilder in that order before building.
 * Subclasses supply the schedule and may replace the start-time rule; getUpdatedByTimeZone gives
 * them the zone of the user who last updated the sync.
 */
package com.lordeTia.service.scheduler.triggerFactory;

import com.lordeTia.dao.identity.UserDao;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.strategy.GenericStrategy;

import java.util.Date;
import java.util.Optional;
import java.util.TimeZone;

import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public abstract class TriggerFactory implements GenericStrategy {

    private static final Logger logger = LoggerFactory.getLogger(TriggerFactory.class);
    private static final String LOG_TEXT = "trigger_name='{}', {}";

    @Autowired
    private UserDao userDao;


    /**
     * Creates new Trigger associated for given jobName with given quartzPriority
     */
    public final Trigger createTrigger(SchedulerEntity scheduler, SynchronizationEntity sync, String jobName,
                                       String triggerName, int quartzPriority) {

        Assert.notNull(scheduler, "Scheduler must not be null");
        Assert.hasLength(triggerName, "Trigger name must not be null or empty");

        SchedulerDefinitionType type = scheduler.getSchedulerDefinitionType();
        // Stops a scheduler of one type, such as weekly, from being built by a factory for
        // another.
        Assert.isTrue(supports(type), this.getClass() + " doesn't support SchedulerDefinitionType: " + type);

        log("Creating trigger using factory " + this.getClass(), triggerName);
        TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();
        triggerBuilder.withIdentity(triggerName);
        triggerBuilder.forJob(jobName);
        triggerBuilder.withPriority(quartzPriority);

        setTriggerStartTime(scheduler, triggerBuilder);

        setupTriggerBuilder(scheduler, sync, triggerBuilder);

        Trigger trigger = triggerBuilder.build();
        log("Created trigger using factory " + this.getClass(), triggerName);

        return trigger;
    }

    /**
     * Clamps a past start date to now; a null date leaves the builder's own default start
     * untouched.
     */
    protected void setTriggerStartTime(SchedulerEntity scheduler, TriggerBuilder<Trigger> triggerBuilder) {

        Date date = scheduler.getStartDate();
        if (date == null) {
            return;
        }

        if (date.before(new Date())) {
            triggerBuilder.startAt(new Date());
        } else {
            triggerBuilder.startAt(date);
        }
    }


    protected abstract void setupTriggerBuilder(SchedulerEntity scheduler, SynchronizationEntity sync, TriggerBuilder<Trigger> builder);

    private static void log(String message, String triggerName) {
        logger.debug(LOG_TEXT, triggerName, message);
    }

    /**
     * Each step may come up empty: a null sync, no updatedBy name, no user found for it or a user
     * without a timezone all yield UTC.
     */
    protected TimeZone getUpdatedByTimeZone(SynchronizationEntity sync) {
        return Optional.ofNullable(sync)
                .map(SynchronizationEntity::getUpdatedBy)
                .map(userDao::findByUsername)
                .map(UserEntity::getTimezone)
                .orElse(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Lets the DAO be set without field injection.
     */
    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }
}
