/*
 * Schedules the long-running threads logging job on the scheduler qualified as
 * NodeMaintenanceScheduler, using the cron expression from the
 * lordeTia.monitoring.longRunningThreads.cron property. It follows the same steps as
 * AbstractMaintenanceInitializer, but takes its JobDetail as an injected bean and names its logs
 * and trigger after the job class.
 */
package com.lordeTia.system.init;

import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.service.monitoring.LongRunningThreadsLoggingJob;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class LongRunningThreadsLoggingJobInitializer implements Initializer {

    private static final Logger logger = LoggerFactory.getLogger(LongRunningThreadsLoggingJobInitializer.class);

    /**
     * A different bean from the MaintenanceScheduler used by AbstractMaintenanceInitializer and
     * QuartzJobSchedulingInitializer.
     */
    @Autowired
    @Qualifier("NodeMaintenanceScheduler")
    private EnhancedQuartzScheduler nodeMaintenanceScheduler;

    @Autowired
    @Qualifier("longRunningThreadsLoggingJob")
    private JobDetail longRunningThreadsLoggingJob;

    @Autowired
    private PropertiesAccessor propertiesAccessor;


    @Override
    public void init() {

        // The job class name serves for logging and trigger identity, giving
        // "com.lordeTia.service.monitoring.LongRunningThreadsLoggingJobTrigger".
        String jobName = LongRunningThreadsLoggingJob.class.getName();
        logger.info("Scheduling {}.", jobName);

        String cron = propertiesAccessor.getProperty("lordeTia.monitoring.longRunningThreads.cron",
                String.class);
        logger.info("{} cron: {}.", jobName, cron);

        TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();
        triggerBuilder.withIdentity(jobName + "Trigger");
        triggerBuilder.withSchedule(CronScheduleBuilder.cronSchedule(cron));

        try {

            // Removes any job already stored under the same key before scheduling; Quartz refuses
            // to store a job whose key already exists, so without this step a repeated init would
            // fail.
            nodeMaintenanceScheduler.deleteJobSafely(longRunningThreadsLoggingJob.getKey());
            nodeMaintenanceScheduler.scheduleJob(longRunningThreadsLoggingJob, triggerBuilder.build());

        } catch (Exception e) {
            logger.warn("Failed to schedule {}.", jobName, e);
        }
    }
}
