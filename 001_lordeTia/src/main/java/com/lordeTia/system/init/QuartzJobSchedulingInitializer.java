/*
 * Base for initializers that schedule one job on the scheduler qualified as MaintenanceScheduler,
 * using a cron trigger and an optional startup delay. A subclass supplies the cron property name,
 * the delay property name or null, and the JobDetail. init reads both properties, names the
 * trigger after the job key, replaces any stored job with the same key and schedules the job.
 * Scheduling failures are logged and swallowed.
 */
package com.lordeTia.system.init;

import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.DateUtils;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Date;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;

/**
 * Responsible for scheduling specific job.
 */
@DependsOn("embeddedContextsBootstrapper")
public abstract class QuartzJobSchedulingInitializer implements Initializer {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    @Qualifier("MaintenanceScheduler")
    private EnhancedQuartzScheduler maintenanceScheduler;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    /**
     * Should return cron property name
     */
    protected abstract String getCronProperty();

    /**
     * Should return startup delay property name, or null when there is no startup delay
     */
    protected abstract String getStartupDelayProperty();

    /**
     *
     * @return Created JobDetail
     */
    protected abstract JobDetail getJobDetail();


    @Override
    public void init() {

        JobDetail jobDetail = this.getJobDetail();
        // The job key's name, passed through StringUtilsExtension.capitalize, labels the log lines
        // and, with the suffix Trigger, becomes the trigger identity.
        String jobName = StringUtilsExtension.capitalize(this.getJobDetail().getKey().getName());

        logger.info("Scheduling {}", jobName);

        String cron = propertiesAccessor.getProperty(getCronProperty(), String.class);
        // Stays null when the subclass has no delay property; the delay log line then prints null.
        Integer startupDelay = null;
        if (getStartupDelayProperty() != null) {
            startupDelay = propertiesAccessor.getProperty(getStartupDelayProperty(), Integer.class);
        }

        logger.info("{} cron: {}.", jobName, cron);
        logger.info("{} startup delay: {} seconds.", jobName, startupDelay);

        TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();
        triggerBuilder.withIdentity(jobName + "Trigger");
        triggerBuilder.withSchedule(CronScheduleBuilder.cronSchedule(cron));

        // Only a positive delay sets a start time; null, zero or a negative value keep the
        // builder's default start of now. With a delay of 120, the trigger starts two minutes
        // after init and first fires at the next cron time after that.
        if (startupDelay != null && startupDelay > 0) {
            triggerBuilder.startAt(DateUtils.addSeconds(new Date(), startupDelay));
        }

        try {

            maintenanceScheduler.deleteJobSafely(jobDetail.getKey());
            maintenanceScheduler.scheduleJob(jobDetail, triggerBuilder.build());

        } catch (Exception e) {
            logger.warn("Failed to schedule {}", jobName, e);
        }
    }

}
