/*
 * At startup, moves the backups cleanup job onto the maintenance scheduler. It first deletes any
 * copy from the synchronization scheduler, then replaces the job on the maintenance scheduler with
 * a cron trigger read from the lordeTia.replication.backup.cleanupJob.cron property.
 */
package com.lordeTia.service.mirror.backup;

import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.system.init.Initializer;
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
public class BackupsCleanupJobInitializer implements Initializer {
    private static final Logger logger = LoggerFactory.getLogger(BackupsCleanupJobInitializer.class);

    @Autowired
    @Qualifier("SynchronizationScheduler")
    private EnhancedQuartzScheduler syncScheduler;

    @Autowired
    @Qualifier("MaintenanceScheduler")
    private EnhancedQuartzScheduler maintenanceScheduler;

    @Autowired
    private JobDetail backupsCleanupJob;
    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Override
    public void init() {
        unscheduleFromSynchronizationScheduler();

        logger.info("Scheduling BackupsCleanupJob.");

        // The cron text is parsed by cronSchedule below, outside the try block, so an unparsable
        // expression throws out of init.
        String cron = propertiesAccessor.getProperty("lordeTia.replication.backup.cleanupJob.cron",
                String.class);
        logger.info("BackupsCleanupJob cron: {}.", cron);
        final TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();

        triggerBuilder.withIdentity("BackupsCleanupJobTrigger");
        triggerBuilder.withSchedule(CronScheduleBuilder.cronSchedule(cron));

        try {
            // Deleting first lets init run again on a restart, since Quartz rejects scheduling a
            // job whose key already exists.
            maintenanceScheduler.deleteJobSafely(backupsCleanupJob.getKey());
            maintenanceScheduler.scheduleJob(backupsCleanupJob, triggerBuilder.build());
        } catch (Exception e) {
            // Scheduling failures are logged and swallowed, so startup continues without the
            // cleanup job.
            logger.error("Failed to schedule backupsCleanupJob.", e);
        }
    }

    private void unscheduleFromSynchronizationScheduler() {
        logger.info("Searching for a '{}' in '{}' scheduler. It does not belong there. " +
                        "If we find it we will delete it and reschedule it in '{}' scheduler.",
                backupsCleanupJob.getKey(),
                "SynchronizationScheduler",
                "MaintenanceScheduler");

        // Runs before scheduling so the job ends up registered only with the maintenance
        // scheduler.
        syncScheduler.deleteJobSafely(backupsCleanupJob.getKey());
    }
}
