/*
 * Runs a cleanup of one synchronization as a tracked activity. It loads the sync, builds a CLEANUP
 * activity log, starts the run, the task logger and the phase manager, then hands the work to the
 * clean delegate. A success or failure is recorded as the run's final status and in the phase
 * manager. Once the log has an ID, plugins are notified and the task logger is closed. The log and
 * any caught exception are returned, not thrown.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.activity.ActivityType;
import com.lordeTia.domain.activity.DataStorageEntity;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.sncPlugin.SncPluginExecutor;
import com.lordeTia.service.synchronization.action.impl.clean.Clean;
import com.lordeTia.service.synchronization.task.SynchronizationTaskService;
import com.lordeTia.util.DateUtils;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;
import com.lordeTia.web.synchronization.activity.DynamicValue;
import com.lordeTia.web.synchronization.activity.KeyAndArgs;

import java.util.Collection;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component("cleanAction")
public class CleanAction extends AbstractAction<CleanActionResult, CleanActionContext, CleanActionResult> {

	@Autowired
	private SynchronizationTaskService synchronizationTaskService;

	@Autowired
	private TaskLogger taskLogger;

	@Autowired
	private CleanActionPhaseManager cleanActionPhaseManager;

	@Autowired
	private UserService userService;

	@Autowired
	private SncPluginExecutor sncPluginExecutor;

	/**
	 * Application version read from configuration and written to the task log at start.
	 */
	@Value("${applicationVersion}")
	private String lordeTiaVersion;

	@Autowired
	private Clean cleanDelegate;

	@Autowired
	private TransactionalCallbackExecutor transactionCallback;


	/**
	 * With SUPPORTS, this method joins a caller's transaction if one exists and opens none itself;
	 * the sync is read in a separate read-only transaction.
	 */
	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public CleanActionResult execute(Long syncId, CleanActionContext context) {
		Assert.notNull(syncId, "Synchronization ID must not be null");

		SynchronizationEntity sync = transactionCallback.queryInReadOnlyTransaction(() -> synchronizationService.findSynchronization(syncId));

		final MirrorJobData jobData = new MirrorJobData();
		jobData.setSyncStart(new SyncStart(context.getStartedBy(), new Date()));
		jobData.setSync(sync);

		// Declared outside try so that catch and finally can see how far setup got; both act on
		// the log only once it exists and has an ID.
		ActivityLogEntity activityLog = null;
		Exception exception = null;

		try {
			activityLog = prepareActivityLog(context, sync);
			jobData.setActivityLog(activityLog);
			// The log is set on the job data before initLogger starts the run with it and opens
			// the task logger under its ID, and the phase manager is initialised last with the
			// filled job data.
			initLogger(syncId, activityLog);
			cleanActionPhaseManager.init(jobData);

			// The delegate's result key and arguments become the success message stored by the
			// phase manager.
			KeyAndArgs result = cleanDelegate.clean(sync, activityLog, context).getResultKeyAndArgs();

			synchronizationTaskService.finishSynchronization(sync.getEntityId(), activityLog.getEntityId(), ActivityLogStatus.SUCCESSFUL);
			cleanActionPhaseManager.success(jobData.getPhaseManager(), activityLog.getEntityId(), jobData.getActivityStateId(), result);
			taskLogger.log("Finished executing cleanup successfully.", getClass());
		} catch (Exception e) {
			exception = e;
			// Failure is recorded before the phase manager update, and the exception is kept for
			// the returned result instead of being rethrown.
			handleFailedCleanup(jobData, e);

			taskLogger.log("Failed to cleanup synchronization.", getClass());

			if (activityLog != null && activityLog.getEntityId() != null) {
				cleanActionPhaseManager.fail(jobData.getPhaseManager(), activityLog.getEntityId(), jobData.getActivityStateId(), "failure.default", DynamicValue.logDeletedCount());
			}
		} finally {
			// Runs on success and on failure, but only for a log with an ID.
			if (activityLog != null && activityLog.getEntityId() != null) {
				sncPluginExecutor.execute(SncPluginTopic.SYNCHRONIZATION_RUN, activityLog.getEntityId());
				taskLogger.finish(activityLog.getEntityId(), syncId);
			}
		}

		return new CleanActionResult(activityLog, exception);
	}

	@Override
	public CleanActionResult execute(Collection<Long> syncIds, CleanActionContext context) {
		return null;
	}

	/**
	 * Writes the error and stack trace to the task log, and marks the run FAILED only if the job
	 * data's activity log already has an ID.
	 */
	private void handleFailedCleanup(MirrorJobData jobData, Exception e) {
		taskLogger.logError("Synchronization has failed: ", e.getMessage(), getClass());
		taskLogger.logStackTrace(e);
		if (jobData.getActivityLog() != null && jobData.getActivityLog().getEntityId() != null) {
			synchronizationTaskService.finishSynchronization(jobData.getSync().getEntityId(), jobData.getActivityLog().getEntityId(), ActivityLogStatus.FAILED);
		}
	}

	/**
	 * Starts the run for this log, which returns the sync used in the header lines, then opens the
	 * task logger and writes version and sync details.
	 */
	private void initLogger(Long syncId, ActivityLogEntity activityLog) {
		SynchronizationEntity sync = synchronizationTaskService.initStart(syncId, activityLog);
		taskLogger.init(activityLog.getEntityId(), syncId);
		taskLogger.log("Synchronization cleaning starting.", getClass());
		taskLogger.log("LordeTia version: %s", lordeTiaVersion, getClass());
		taskLogger.log("Synchronization %s - %s. Type: %s. Name in ServiceNow: %s", sync.getEntityId(), sync.getName(), sync.getSnowObject().getType().getCode(), sync.getSnowObject().getName(), getClass());
	}

	/**
	 * Builds a CLEANUP log in CLEANING status with zero counts and totals and no end date;
	 * startedBy falls back to the logged-in user when the context has none.
	 */
	private ActivityLogEntity prepareActivityLog(CleanActionContext context, SynchronizationEntity sync) {
		String startedBy = context.getStartedBy();
		if (startedBy == null) {
			startedBy = userService.getLoggedInUsername();
		}

		//Prepare activity log
		ActivityLogEntity activityLog = new ActivityLogEntity();
		activityLog.setInsertedCount(0L);
		activityLog.setTotalToInsert(0L);
		activityLog.setUpdatedCount(0L);
		activityLog.setTotalToUpdate(0L);
		activityLog.setDeletedCount(0L);
		activityLog.setTotalToDelete(0L);
		activityLog.setStartDate(DateUtils.getActualDateWithoutMillis());
		activityLog.setStartedBy(startedBy);
		activityLog.setSynchronization(sync);
		activityLog.setSchedulerId(context.getSchedulerId());
		activityLog.setType(ActivityType.CLEANUP);
		activityLog.setStatus(ActivityLogStatus.CLEANING);
		activityLog.setEndDate(null);
		activityLog.setActivityState(new DataStorageEntity(sync.getEntityId()));
		activityLog.getActivityState().setActivityLog(activityLog);

		return activityLog;
	}
}
