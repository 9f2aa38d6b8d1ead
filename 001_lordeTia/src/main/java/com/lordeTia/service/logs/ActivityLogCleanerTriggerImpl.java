/*
 * Fires the cleanup job on the maintenance scheduler without running any cleanup in the caller's
 * thread. The plain trigger passes no job data, so the job falls back to the full retention
 * cleanup. Both sync-removal variants pass the delete-sync mode, the id or id collection under the
 * same key, and the file-deletion flag. ActivityLogsCleanupJob reads these values back from its
 * merged data map.
 */
package com.lordeTia.service.logs;

import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;

import java.util.Collection;
import java.util.Map;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivityLogCleanerTriggerImpl implements ActivityLogCleanerTrigger {

	private static final Logger logger = LoggerFactory.getLogger(ActivityLogCleanerTriggerImpl.class);

	@Autowired
	@Qualifier("MaintenanceScheduler")
	private EnhancedQuartzScheduler scheduler;

	@Autowired
	private JobDetail activityLogsCleanupJob;

	@Override
	public void triggerCleaningJob() {
		logger.info("Triggering ActivityLogCleaner job (jobKey={}).", activityLogsCleanupJob.getKey());

		// No JobDataMap is passed, so no mode is set and the job runs clean().
		scheduler.triggerJob(activityLogsCleanupJob.getKey());
	}

    @Override
    public void triggerCleaningJobAfterSyncRemoval(Long syncId, Boolean deleteActivityLogFiles) {
        logger.info("Triggering ActivityLogCleaner job after sync was removed (jobKey={}).",
                activityLogsCleanupJob.getKey());

        // Map.of rejects null values, so a null syncId or deleteActivityLogFiles throws
        // NullPointerException here and the job is not triggered.
        Map<String, Object> params = Map.of(
                ActivityLogsCleanupJob.PARAM_MODE, ActivityLogsCleanupJob.PARAM_MODE_VALUE_DELETE_SYNC,
                ActivityLogsCleanupJob.PARAM_SYNC_ID, syncId,
                ActivityLogsCleanupJob.PARAM_DELETE_LOGS, deleteActivityLogFiles);

        scheduler.triggerJob(activityLogsCleanupJob.getKey(), new JobDataMap(params));
    }

	@Override
	public void triggerCleaningJobAfterSyncRemoval(Collection<Long> syncIds, Boolean deleteActivityLogFiles) {
		// Returns without firing anything, so an empty request does not fall through to a full
		// retention cleanup.
		if (syncIds == null || syncIds.isEmpty()) {
			logger.info("Not triggering ActivityLogCleaner job after sync was removed (jobKey={}). Not sync Id supplied.",
					activityLogsCleanupJob.getKey());

			return;
		}

		logger.info("Triggering ActivityLogCleaner job after sync was removed (jobKey={}).",
				activityLogsCleanupJob.getKey());

		// The whole collection goes under the same SyncId key as a single id; the job tells the
		// two apart with an instanceof check.
		Map<String, Object> params = Map.of(
				ActivityLogsCleanupJob.PARAM_MODE, ActivityLogsCleanupJob.PARAM_MODE_VALUE_DELETE_SYNC,
				ActivityLogsCleanupJob.PARAM_SYNC_ID, syncIds,
				ActivityLogsCleanupJob.PARAM_DELETE_LOGS, deleteActivityLogFiles);

		scheduler.triggerJob(activityLogsCleanupJob.getKey(), new JobDataMap(params));
	}
}
