/*
 * At startup, removes two named jobs from the Quartz scheduler qualified
 * "SynchronizationScheduler" by calling deleteJobSafely once per name, in list order. A failure on
 * one job is logged as a warning and does not stop removal of the next job or the rest of
 * initialization.
 */
package com.lordeTia.util.context;

import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.system.init.Initializer;

import java.util.Arrays;
import java.util.List;

import org.quartz.JobKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DeleteDeprecatedJobsFromSyncSchedulerInitializer implements Initializer {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Only plain job names are given, so each new JobKey(name) uses the default Quartz group.
     */
    private static final List<String> JOBS_TO_UNSCHEDULE = Arrays.asList("sncTaskJob", "sncDashboardSynchronizeJob");

    @Autowired
    @Qualifier("SynchronizationScheduler")
    private EnhancedQuartzScheduler scheduler;

    @Override
    public void init() {
        logger.info("Unscheduling deprecated {} Quartz jobs.", JOBS_TO_UNSCHEDULE.size());

        JOBS_TO_UNSCHEDULE.forEach(jobToUnschedule -> {
            try {
                scheduler.deleteJobSafely(new JobKey(jobToUnschedule));
            } catch (Exception e) {
                logger.warn("Failed to unschedule deprecated job: {}", jobToUnschedule, e);
            }
        });

        logger.info("Finished.");
    }


}
