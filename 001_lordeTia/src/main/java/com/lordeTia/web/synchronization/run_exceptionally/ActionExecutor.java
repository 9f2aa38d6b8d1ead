/*
 * Runs the action chosen in the run form for one synchronization and reports any failure as an
 * ExecuteResult instead of throwing. execute picks one of two paths. The new-thread path wraps
 * executeInternal in a task, hands it to the semaphore-controlled pool, and waits for it to
 * finish. The regular path checks preconditions first and then runs executeInternal on the
 * caller's thread. executeInternal maps the action type and form settings to one
 * SynchronizationActionService call.
 */
package com.lordeTia.web.synchronization.run_exceptionally;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.quartz.excess_thread.ExcessThreadResult;
import com.lordeTia.quartz.excess_thread.SemaphoreControlledSimpleThreadPoolHolder;
import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.action.SynchronizationActionService;
import com.lordeTia.service.synchronization.settings.DatabaseUpdate;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.settings.form.EnabledDisabledEnum;
import com.lordeTia.web.support.DateParsingSupport;
import com.lordeTia.web.synchronization.run_exceptionally.tread_tasks.ThreadTaskFactory;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActionExecutor {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final SynchronizationActionService syncActionService;
	private final ThreadTaskFactory threadTaskFactory;
	private final PreconditionsChecker preconditionsChecker;
	private final DateParsingSupport dateParsingSupport;
	private final SynchronizationService syncService;

	@Autowired
	public ActionExecutor(SynchronizationActionService syncActionService, ThreadTaskFactory threadTaskFactory,
			PreconditionsChecker preconditionsChecker, DateParsingSupport dateParsingSupport,
			SynchronizationService syncService) {
		this.syncActionService = syncActionService;
		this.threadTaskFactory = threadTaskFactory;
		this.preconditionsChecker = preconditionsChecker;
		this.dateParsingSupport = dateParsingSupport;
		this.syncService = syncService;
	}

	public ExecuteResult execute(Long syncId, RunExceptionallyForm form) {
		// Any value other than NEW_THREAD, including null, takes the regular-thread path.
		if(form.getThread() == Thread.NEW_THREAD) {
			return executeInNewThread(syncId, form);
		} else {
			return executeInRegularThread(syncId, form);
		}
	}

	private ExecuteResult executeInNewThread(Long syncId, RunExceptionallyForm form) {
		Future<ExcessThreadResult> future = SemaphoreControlledSimpleThreadPoolHolder.getPool().runNextJobInExcessiveThread(
				threadTaskFactory.create(syncId, () -> {
					executeInternal(syncId, form);
				}));

		try {
			// This blocks the caller until the task finishes, so the call stays synchronous even
			// though the work runs on a pool thread.
			ExcessThreadResult excessThreadResult = future.get(); //wait for result

			ResolvableMessageContext error = null;
			// A failure inside the task comes back as a result flag, not a thrown exception. It
			// becomes a resolvable message with a fallback key.
			if(!excessThreadResult.isSuccess()) {
				error = ExceptionUtils.getResolvableMessageContext(excessThreadResult.getException(), "runExceptionallyForm.failedToExecute");
			}

			return new ExecuteResult(error);
		} catch (Exception e) {
			logger.warn("Failed to start a synchronization in an excessive thread.", e);
			return new ExecuteResult(ResolvableMessageContext.of("runExceptionallyForm.failedToExecute"));
		}
	}

	private ExecuteResult executeInRegularThread(Long syncId, RunExceptionallyForm form){
		try {
			// Throws when the scheduler reports the synchronization as running, so executeInternal
			// is skipped and the catch below turns the exception into the result's error.
			preconditionsChecker.check(syncId);
			executeInternal(syncId, form);
			return new ExecuteResult();
		} catch (Exception e) {
			return new ExecuteResult(ExceptionUtils.getResolvableMessageContext(e, "runExceptionallyForm.failedToExecute"));
		}
	}

	private void executeInternal(Long syncId, RunExceptionallyForm form) {
		boolean runInNewThread = form.getThread() == Thread.NEW_THREAD;
		AutoSchemaUpdate autoSchemaUpdate = null;
		DeleteType deleteType = null;
		// Schema update and delete type come from the form only when the advanced settings are
		// editable. Otherwise both stay null.
		if(form.getAdvancedSettingsSubForm().isEditable()) {
			autoSchemaUpdate = form.getAdvancedSettingsSubForm().getAutoSchemaUpdate();
			deleteType = form.getAdvancedSettingsSubForm().getDeleteType();
		}
		
		// ARCHIVE takes the incremental path only for an archive synchronization that has a mirror
		// filesystem. Any other ARCHIVE falls through to the differential branch. Short-circuiting
		// means the lookup happens only for ARCHIVE.
		if(form.getActionType() == Action.INCREMENTAL_SYNC ||
				(form.getActionType() == Action.ARCHIVE && isArchiveSyncIntoFs(syncId))){
			// The sync-from time is converted from user input to a UTC date. The boolean is true
			// only when the form selects ONLY_UPDATED.
			syncActionService.runSynchronization(syncId, new SynchronizationActionService.IncrementalSyncConfig(
					runInNewThread, form.getSchedulerPriority(), form.getSncEncodedQuery(),
					autoSchemaUpdate, deleteType, form.getSyncFromType(),
					dateParsingSupport.parseUserInputDateTimeToUtcDate(form.getSyncFromDateTime()),
					form.getDatabaseUpdate() == DatabaseUpdate.ONLY_UPDATED, null));
		} else if(form.getActionType()== Action.CLEAN_AND_ARCHIVE) {
			// The two clean branches build the same config and differ only in their workflow set:
			// archive only here, everything except archive below.
			syncActionService.cleanAndSynchronize(syncId,
					new SynchronizationActionService.Config(runInNewThread, form.getSchedulerPriority(),
							form.getSncEncodedQuery(), autoSchemaUpdate, deleteType,
							form.getCleanAndSyncToTmpTable(), LoadExecutionType.CLEAN_AND_SYNCHRONIZE, 0,
							Workflow.onlyArchive()));
		} else if(form.getActionType()== Action.CLEAN_AND_SYNC) {
			syncActionService.cleanAndSynchronize(syncId,
					new SynchronizationActionService.Config(runInNewThread, form.getSchedulerPriority(),
							form.getSncEncodedQuery(), autoSchemaUpdate, deleteType,
							form.getCleanAndSyncToTmpTable(), LoadExecutionType.CLEAN_AND_SYNCHRONIZE, 0,
							Workflow.allWithoutArchive()));
		} else if(form.getActionType() == Action.DIFF_SYNC || form.getActionType() == Action.ARCHIVE){
			// Dry run is set only for DRY_RUN mode, and update checking only when ENABLED.
			syncActionService.differentialSynchronization(syncId, new SynchronizationActionService.DiffSyncConfig(
					runInNewThread, form.getSchedulerPriority(), form.getSncEncodedQuery(),
					autoSchemaUpdate, deleteType, form.getDiffSyncMode() == DiffSyncMode.DRY_RUN,
					form.getDiffCheckUpdate() == EnabledDisabledEnum.ENABLED, null));
		} else if(form.getActionType() == Action.DISPLAY_VALUE_SYNC) {
			// Display-value sync ignores the advanced settings and the temp-table choice and runs
			// only the replication workflow. A null action type matches no branch, so nothing
			// runs.
			syncActionService.syncDisplayValues(syncId, new SynchronizationActionService.Config(
					runInNewThread, form.getSchedulerPriority(), form.getSncEncodedQuery(),
					null, null, null, LoadExecutionType.DISPLAY_VALUES, 0,
					ImmutableSet.of(Workflow.REPLICATION)));
		}
	}

	/**
	 * Loads the synchronization and returns true only when it is flagged as an archive and has a
	 * mirror filesystem set.
	 */
	private boolean isArchiveSyncIntoFs(Long syncId) {
		SynchronizationEntity sync = syncService.findSynchronization(syncId);
		return sync.isArchive() && sync.getMirrorFs() != null;
	}
}
