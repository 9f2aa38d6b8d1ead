/*
 * At startup, replaces any stored MetaDataRefresherJob with a fresh registration on the
 * maintenance scheduler. The trigger has only an identity, so Quartz makes it start immediately
 * and fire once. The job therefore runs once per start, and later runs come through
 * MetaDataRefresher.
 */
package com.lordeTia.service.metaData;

import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.system.init.Initializer;

import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@DependsOn("embeddedContextsBootstrapper")
public class MetaDataRefresherJobInitializer implements Initializer {
    private final static Logger logger = LoggerFactory.getLogger(MetaDataRefresherJobInitializer.class);

    @Autowired
    @Qualifier("MaintenanceScheduler")
    private EnhancedQuartzScheduler maintenanceScheduler;

    @Autowired
    private JobDetail metaDataRefresherJob;

    @Override
    public void init() {
        logger.info("Deleting and re-creating MetaDataRefresherJob.");

        TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();
        triggerBuilder.withIdentity("MetaDataRefresherJob");

        try {
            // Deleting first lets scheduleJob register the same key again instead of clashing with
            // a job already stored under it.
            maintenanceScheduler.deleteJobSafely(metaDataRefresherJob.getKey());
            maintenanceScheduler.scheduleJob(metaDataRefresherJob, triggerBuilder.build());
            logger.info("MetaDataRefresherJob scheduled.");
        } catch (Exception e) {
            // Failures are only logged, so startup continues without the job.
            logger.warn("Failed to schedule MetaDataRefresherJob.", e);
        }
    }
}
