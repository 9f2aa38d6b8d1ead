/*
 * Quartz job that runs either the full retention cleanup or the cleanup after synchronizations are
 * removed, depending on its merged job data. It gets ActivityLogCleaner from the Spring
 * application context through QuartzUtils rather than through injected fields.
 * DisallowConcurrentExecution stops Quartz from running two executions of this job at once, so a
 * manual trigger waits while a scheduled run finishes.
 */
package com.lordeTia.service.logs;

import com.lordeTia.util.QuartzUtils;

import java.util.Collection;
import java.util.List;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DisallowConcurrentExecution
public class ActivityLogsCleanupJob implements Job {

	private static final Logger logger = LoggerFactory.getLogger(ActivityLogsCleanupJob.class);

	public static final String PARAM_MODE = "Mode";
    public static final String PARAM_SYNC_ID = "SyncId";
    public static final String PARAM_DELETE_LOGS = "DeleteLogs";
	public static final String PARAM_MODE_VALUE_DELETE_SYNC = "DeleteSync";

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("Logs Cleanup Job executed.");

		ActivityLogCleaner activityLogCleaner = QuartzUtils.getApplicationContext(context)
				.getBean(ActivityLogCleaner.class);

		Object mode = context.getMergedJobDataMap().get(PARAM_MODE);

		// Any other mode, or no mode, as with cron fires and plain triggers, runs clean().
		if (PARAM_MODE_VALUE_DELETE_SYNC.equals(mode)) {
			Object syncIdObj = context.getMergedJobDataMap().get(PARAM_SYNC_ID);
			Collection<Long> syncIds;

			// SyncId holds either a collection or a single Long; a single id is read with getLong
			// and wrapped in an immutable one-element list.
			if (syncIdObj instanceof Collection) {
				syncIds = (Collection<Long>) syncIdObj;
			} else {
				syncIds = List.of(context.getMergedJobDataMap().getLong(PARAM_SYNC_ID));
			}

			boolean deleteLogs = context.getMergedJobDataMap().getBoolean(PARAM_DELETE_LOGS);

			activityLogCleaner.cleanAfterDeletion(syncIds, deleteLogs);
		} else {
			activityLogCleaner.clean();
		}

		logger.info("Logs Cleanup Job finished.");
	}
}
