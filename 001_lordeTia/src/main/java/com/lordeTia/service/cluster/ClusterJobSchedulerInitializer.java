/*
 * Makes the cluster scheduler run ClusterJob at a fixed, configured interval when the application
 * starts. It reads the interval property and removes any earlier registration of the job. It then
 * starts the scheduler, schedules the job with a trigger that repeats forever, and fires one extra
 * immediate run so the node does not wait a full interval for its first execution. Any failure
 * inside the scheduling block is rethrown as LordeTiaException.
 */
package com.lordeTia.service.cluster;

import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.system.init.Initializer;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.UUID;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * Schedules ClusterJob.
 */
@Component
@DependsOn("embeddedContextsBootstrapper")
public class ClusterJobSchedulerInitializer implements Initializer {

    //
    // Constants
    // **********

    /** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(ClusterJobSchedulerInitializer.class);

    // TriggerKey
    private static final String LOG_TRIGGER_KEY = "ClusterJobTrigger";

    //
    // Dependencies
    // ************

    @Autowired
    @Qualifier("ClusterScheduler")
    private EnhancedQuartzScheduler clusterScheduler;

    /**
     * Its key identifies ClusterJob for the delete, schedule and trigger calls below.
     */
    @Autowired
    private JobDetail clusterJobDetail;

    // Properties accessor.
    @Autowired
    private PropertiesAccessor propertiesAccessor;

    // Initializer
    // ***********

    @Override
    public void init() {
        logger.info("Scheduling ClusterJob.");

        // Load and log ClusterJob's interval
        Integer interval = propertiesAccessor.getProperty("lordeTia.cluster.job.interval", Integer.class);
        // The value is in seconds. If the accessor returns null, unboxing in repeatSecondlyForever
        // throws NullPointerException, which happens outside the try block and so is not wrapped.
        logger.info("ClusterJob interval: {}s.", interval);

        // Trigger builder
        TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();
        triggerBuilder.withIdentity(LOG_TRIGGER_KEY);
        triggerBuilder.withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(interval));

        try {

            // Clears any job with the same key first, so scheduling it again does not clash with a
            // registration left from an earlier start.
            clusterScheduler.deleteJobSafely(clusterJobDetail.getKey());

            logger.info("Starting ClusterJob.");
            clusterScheduler.start();
            logger.info("ClusterJob started.");

            // Schedule ClusterJob and trigger it immediately
            logger.info("Scheduling ClusterJob and triggering it immediately.");
            clusterScheduler.scheduleJob(clusterJobDetail, triggerBuilder.build());
            // This one-off run gets a name built from the trigger key plus a random UUID, so it
            // differs from the repeating trigger and from earlier one-off runs.
            clusterScheduler.triggerJob(clusterJobDetail.getKey(), new JobDataMap(), LOG_TRIGGER_KEY + "_" + UUID.randomUUID(), SchedulerPriority.NORMAL.getQuartzPriority());
            logger.info("ClusterJob scheduled and triggered.");

        } catch (Exception e) {
            throw new LordeTiaException("Failed to schedule ClusterScheduler.", e);
        }

    }
}
