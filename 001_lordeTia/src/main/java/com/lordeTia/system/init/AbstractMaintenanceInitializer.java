/*
 * Base for initializers that put one maintenance job on the scheduler qualified as
 * MaintenanceScheduler. A subclass supplies the cron property name and the job detail. init reads
 * the cron expression, builds a cron trigger named after getName, removes any stored job with the
 * same key and schedules the job with that trigger. Scheduling failures are logged as warnings and
 * do not stop startup.
 */
package com.lordeTia.system.init;

import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractMaintenanceInitializer implements Initializer {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    @Qualifier("MaintenanceScheduler")
    private EnhancedQuartzScheduler maintenanceScheduler;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    /**
     * Cron property name
     */
    protected abstract String getCronPropertyName();

    /**
     * @return Readable initializer name. Used for logging and for the trigger identity. Default implementation returns just class name.
     */
    protected String getName() {
        return this.getClass().getSimpleName();
    }

    /**
     * @return Maintenance job detail
     */
    protected abstract JobDetail getJobDetail();

    @Override
    public void init() {
        logger.info("Scheduling {}.", getName());

        String cron = propertiesAccessor.getProperty(getCronPropertyName(), String.class);

        logger.info("{} cron: {}.", getName(), cron);

        TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();
        // With the default getName, a subclass named FooInitializer gets the trigger identity
        // FooInitializerTrigger.
        triggerBuilder.withIdentity(getName() + "Trigger");

        // cronSchedule throws on an unparsable expression, and this runs before the try block, so
        // that exception reaches the caller instead of being logged.
        triggerBuilder.withSchedule(CronScheduleBuilder.cronSchedule(cron));

        try {

            maintenanceScheduler.deleteJobSafely(this.getJobDetail().getKey());
            maintenanceScheduler.scheduleJob(getJobDetail(), triggerBuilder.build());

        } catch (Exception e) {
            logger.warn("Failed to schedule {}.", getName(), e);
        }
    }
}
