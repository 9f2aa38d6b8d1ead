/*
 * Startup task that hands the deleted-on column indexing to the maintenance Quartz scheduler
 * instead of doing the work itself. It registers AddIndexToMirrorDeletedOnColumnJob with a
 * start-now trigger, also fires the job by its key, and returns. The executor therefore records
 * this task as finished once scheduling returns, not when the indexes exist. It runs after start,
 * asynchronously, with the interface's default order.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("AddIndexToMirrorDeletedOnColumnsBackwardsCompatibility")
public class AddIndexToMirrorDeletedOnColumnsBackwardsCompatibility implements BackwardsCompatibility {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    public static final String IS_FINISHED_PROPERTY_KEY = "lordeTia.backwardCompatibility.addIndexToMirrorDeletedOnColumn.finished";

    private final EnhancedQuartzScheduler maintenanceScheduler;

    public AddIndexToMirrorDeletedOnColumnsBackwardsCompatibility(ApplicationContext applicationContext, @Qualifier("MaintenanceScheduler") EnhancedQuartzScheduler maintenanceScheduler) {

        this.maintenanceScheduler = maintenanceScheduler;
    }

    @Override
    @Transactional
    public void ensure() {
        logger.info("Started.");
        // No identity is given, so Quartz generates the job key, while the trigger keeps a fixed
        // name.
        JobDetail jobDetail = JobBuilder.newJob(AddIndexToMirrorDeletedOnColumnJob.class).build();
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity("AddIndexToMirrorDeletedOnColumnsTrigger").startNow().build();
        maintenanceScheduler.scheduleJob(jobDetail, trigger);
        maintenanceScheduler.triggerJob(jobDetail.getKey());

        logger.info("Job to create indexes on mirrorDeletedOn column was scheduled.");
        logger.info("Finished.");
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return IS_FINISHED_PROPERTY_KEY;
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.AFTER_START;
    }

    @Override
    public boolean isAsync() {
        return true;
    }
}
