/*
 * Deletes from the synchronization Quartz scheduler every job whose name starts with
 * 'CleanAndSync_SyncId_', then calls SchedulerService.scheduleFullSynchronization for each
 * synchronization that has at least one additional scheduler. Job removal completes before
 * rescheduling, both within one @Transactional ensure call. The step declares the AFTER_START
 * execution point and runs without checking whether the wizard has finished.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.service.synchronization.SynchronizationService;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.quartz.JobKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Only one job is used for synchronization and full synchronization.
 * Removes the old clean-and-sync jobs from Quartz and re-schedules the full synchronizations.
 */
@Component("OnlyOneJobClassBackwardsCompatibility")
public class OnlyOneJobClassBackwardsCompatibility implements BackwardsCompatibility {

    /**
     * Matched against the start of each job key name; keys whose name is null are skipped.
     */
    private static final String OLD_CLEAN_AND_SYNC_JOB_KEY_NAME_PREFIX = "CleanAndSync_SyncId_";

    public static final String IS_FINISHED_PROPERTY_KEY = "lordeTia.backwardCompatibility.schedulers.finished";

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private SchedulerService schedulerService;
    @Qualifier("SynchronizationScheduler")
    @Autowired
    private EnhancedQuartzScheduler scheduler;
    @Autowired
    private SynchronizationService synchronizationService;

    @Override
    @Transactional
    public void ensure() {

        logger.info("Ensuring backwards compatibility: " +
                "Removing all CleanAndSynchronizeMirrorJob instances from Quartz. This is to ensure backwards compatibility " +
                "because we merged the CleanAndSynchronizeMirrorJob into MirrorJob. Therefore, we have only one Job " +
                "and we can use DisallowConcurrentExecution annotation.");

        // remove jobs
        List<JobKey> allJobKeys = scheduler.getAllJobKeys();

        for (JobKey jobKey : allJobKeys) {
            if (jobKey.getName() != null && jobKey.getName().startsWith(OLD_CLEAN_AND_SYNC_JOB_KEY_NAME_PREFIX)) {
                // Each matching key is deleted on its own. For example, 'CleanAndSync_SyncId_7' is
                // deleted, while a name without that prefix is kept.
                scheduler.deleteJobSafely(jobKey);
            }
        }

        // re-schedule all synchronizations
        for (SynchronizationEntity sync : synchronizationService.findAll()) {

            // only synchronizations with additional schedulers
            if (CollectionUtils.isNotEmpty(sync.getAdditionalSchedulers())) {
                // Synchronizations whose additional scheduler collection is null or empty are not
                // rescheduled, since CollectionUtils.isNotEmpty treats null as empty.
                schedulerService.scheduleFullSynchronization(sync);
            }
        }

        logger.info("Backwards compatibility ensured.");
    }

    @Override
    public String getIsFinishedPropertyKey() {
        // Returns the same text as IS_FINISHED_PROPERTY_KEY, but written as a literal.
        return "lordeTia.backwardCompatibility.schedulers.finished";
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.AFTER_START;
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
