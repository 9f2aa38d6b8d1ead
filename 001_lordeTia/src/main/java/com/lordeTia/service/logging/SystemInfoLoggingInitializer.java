/*
 * Schedules the periodic system-info logging job on the maintenance Quartz scheduler at startup,
 * with the cron expression read from properties. init removes any job stored under the same key,
 * schedules the job with a cron trigger, then fires it once immediately, so system info is logged
 * at startup as well as at each cron time. A failure in those three scheduler calls is only logged
 * as a warning.
 */
package com.lordeTia.service.logging;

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
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean only after the bean named embeddedContextsBootstrapper.
 */
@DependsOn("embeddedContextsBootstrapper")
@Component
public class SystemInfoLoggingInitializer implements Initializer {
    private static final Logger logger = LoggerFactory.getLogger(SystemInfoLoggingInitializer.class);

    @Autowired
    @Qualifier("MaintenanceScheduler")
    private EnhancedQuartzScheduler maintenanceScheduler;

    @Autowired
    private JobDetail systemInfoLoggingJobDetail;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Override
    public void init() {
        logger.info("Scheduling SystemInfoLoggingJob.");

        String cron = propertiesAccessor.getProperty("lordeTia.logger.systemInfo.cron", String.class);
        logger.info("SystemInfoLoggingJob cron: {}.", cron);

        TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();
        triggerBuilder.withIdentity("SystemInfoLoggingJobTrigger");
        // cronSchedule throws on an unparsable or null cron expression, and because this runs
        // before the try block, that exception leaves init.
        triggerBuilder.withSchedule(CronScheduleBuilder.cronSchedule(cron));

        try {
            // Removing any job under this key first keeps scheduleJob from failing on a duplicate
            // job key.
            maintenanceScheduler.deleteJobSafely(systemInfoLoggingJobDetail.getKey());
            maintenanceScheduler.scheduleJob(systemInfoLoggingJobDetail, triggerBuilder.build());
            maintenanceScheduler.triggerJob(systemInfoLoggingJobDetail.getKey());
        } catch (Exception e) {
            logger.warn("Failed to schedule SystemInfoLoggingJob.", e);
        }
    }
}
