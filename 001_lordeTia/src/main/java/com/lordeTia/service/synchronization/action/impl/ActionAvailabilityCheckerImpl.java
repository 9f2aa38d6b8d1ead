/*
 * Decides whether a synchronization's last run can be resumed and returns a ResumeAvailability
 * holding either the last activity log or the refusal reason. It rejects backup and attachment
 * object types, then looks at the last finished activity log. Only a failed SYNCHRONIZATION log
 * whose stored resume state loads and parses is accepted. Each refusal goes through fail(), and
 * most refusals also write a reason to the task log.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.replication.impl.diff.RangeUtils;
import com.lordeTia.service.mirror.replication.impl.restore.ResumeService;
import com.lordeTia.service.mirror.resume.ResumeSplitCtx;
import com.lordeTia.service.mirror.resume.ResumeState;
import com.lordeTia.service.mirror.tasks.initializing.LastSyncDidNotFailResumeException;
import com.lordeTia.service.mirror.tasks.initializing.NoLastSyncFoundResumeException;
import com.lordeTia.service.mirror.tasks.initializing.NotAvailableForSynchronizationTypeSyncResumeException;
import com.lordeTia.service.mirror.tasks.initializing.SyncResumeException;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.action.ActionAvailabilityChecker;
import com.lordeTia.service.synchronization.action.ResumeAvailability;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActionAvailabilityCheckerImpl implements ActionAvailabilityChecker {

	/**
	 * Prefixed to every task log message this checker writes.
	 */
	private static final String PFX = "Synchronize from: ";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private ActivityLogService activityLogService;
	
	@Autowired
	private SynchronizationService syncService;
	
	@Autowired
	private TaskLogger taskLogger;
	
	@Autowired
	private ResumeState resumeState;

	@Autowired
	private ResumeService resumeService;

	@Override
	public ResumeAvailability canResume(Long syncId) {
		SynchronizationEntity sync = syncService.findById(syncId);
		// Backup and attachment definition types are refused before any log is read, and the
		// reason names the type.
		if (SnowEntityDefinitionType.BACKUP_AND_BACKUP_ATTACHMENT_SET.contains(sync.getSnowObject().getType()) || SnowEntityDefinitionType.ANY_ATTACHMENT_TYPE.contains(sync.getSnowObject().getType())) {
			return fail(new NotAvailableForSynchronizationTypeSyncResumeException("Cannot resume the last synchronization - " + sync.getSnowObject().getType() + " is not supported."));
		}

		ActivityLogEntity lastLog = activityLogService.getLastFinishedLogForSync(syncId);

		// A null log means no finished run was found, which ends the check.
		if (lastLog == null) {
			taskLogger.log(PFX + "Cannot resume the last synchronization - could not find the last activity log.", getClass());
			return fail(new NoLastSyncFoundResumeException("Cannot resume the last synchronization."));
		}
		
		// Only SYNCHRONIZATION logs can succeed. Metadata-change and cleanup logs get their own
		// task log reason, and any other type is refused through default without a task log line.
		switch (lastLog.getType()) {
			case META_DATA_NON_UPDATABLE_CHANGE:
				taskLogger.log(PFX + "Cannot resume the last synchronization - the last log is not a failed synchronization. According to the last activity log, metadata has changed and was also updated in LordeTia configuration database.", getClass());
				return fail(new SyncResumeException("Cannot resume the last synchronization."));
			case CLEANUP:
				taskLogger.log(PFX + "Cannot resume the last synchronization - the last synchronization failed during cleanup phase and did not start to download data.", getClass());
				return fail(new SyncResumeException("Cannot resume the last synchronization."));
			case SYNCHRONIZATION:
				// The run must have failed, so a log in any other status is refused.
				if (lastLog.getStatus() != ActivityLogStatus.FAILED){
					taskLogger.log(PFX + "Cannot resume the last synchronization because it did not fail.", getClass());
					return fail(new LastSyncDidNotFailResumeException("Cannot resume the last synchronization."));
				} else {

					// State is looked up by the activity log's ID, not the sync's, and both null
					// and the empty string count as no state.
					String resumeStateJson = resumeService.loadState(lastLog.getEntityId());
					if (resumeStateJson == null || "".equals(resumeStateJson)) {
						taskLogger.log(PFX + "Cannot resume the last synchronization because the last synchronization did not store any state to resume.", getClass());
						return fail(new LastSyncDidNotFailResumeException("Cannot resume the last synchronization."));
					}

					// A fresh job data holding only the sync receives the restored state, which is
					// used just for this check and the logging below.
					final MirrorJobData jobData = new MirrorJobData();
					jobData.setSync(sync);

					// Any exception while parsing makes the state unusable; the cause goes to the
					// application log at info level, not to the task log.
					try {
						resumeState.restoreState(jobData, resumeStateJson);
					} catch (Exception e) {
						logger.info("Resume state is invalid.", e);
						return fail(new SyncResumeException("Cannot resume the last synchronization - the state is invalid."));
					}

					taskLogger.log(PFX + "Checking if resume is doable.", getClass());
					// For each source and target, and for each split range of its upsert state,
					// logs the last successful sys IDs so the task log shows how far each range
					// got.
					for (SourceAndTarget.Id sourceAndTargetId : jobData.getReplicationResumeState().getSourceAndTargetIds()) {
						for (ResumeSplitCtx splitContext : jobData.getReplicationResumeState().getUpsertReplicationResumeState(sourceAndTargetId).getResumeSplitContexts().getSplitContexts()) {
							String range = RangeUtils.toShortString(splitContext.getRange());
							taskLogger.log(PFX + "[%s] %s The last successful SysId: %s", sourceAndTargetId, range, splitContext.getLastSuccessfulSysIds(), getClass());
						}
					}

					// Success carries the last log so the caller gets its inserted, updated and
					// deleted counts, and the exception is null.
					taskLogger.log(PFX + "Counts from the last synchronization: inserted: %,d, updated: %,d, deleted: %,d.", lastLog.getInsertedCount(), lastLog.getUpdatedCount(), lastLog.getDeletedCount(), getClass());
					return new ResumeAvailability(true, null, lastLog);
				}
			default:
				return fail(new SyncResumeException("Cannot resume the last synchronization."));
		}
	}

	/**
	 * Wraps a refusal as not resumable, with the reason and no log.
	 */
	private ResumeAvailability fail(SyncResumeException ex) {
		return new ResumeAvailability(false, ex, null);
	}

}
