/*
 * Records a metadata change as a finished synchronization activity without moving any data. The
 * constructor builds a fixed plan of one phase with one step, whose task has empty execute and
 * cleanup bodies. Callers use newActivityLog to build the log with zeroed counters, then
 * fillInActivityLog to walk the phase manager through that plan and mark it successful, then
 * finalizeActivityLog to stamp the end date. MetaDataChangeSync calls them in that order and
 * inserts the log between the first two calls.
 */
package com.lordeTia.service.synchronization.action.impl.metadatachange;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.activity.ActivityType;
import com.lordeTia.domain.activity.DataStorageEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.phase.ActivityJsonAccess;
import com.lordeTia.service.mirror.replication.phase.Phase;
import com.lordeTia.service.mirror.replication.phase.PhaseName;
import com.lordeTia.service.mirror.replication.phase.Step;
import com.lordeTia.service.mirror.replication.phase.StepName;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.util.DateUtils;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class MetaDataChangeActivity {

	/**
	 * Built once and reused by every fillInActivityLog call, which takes the first phase and its
	 * first step, so both lists must keep at least one entry.
	 */
	private final List<Phase> phases;

	private final ActivityJsonAccess activityJsonAccess;

	private final TaskLogger taskLogger;

	public MetaDataChangeActivity(ActivityJsonAccess activityJsonAccess, TaskLogger taskLogger) {
		this.activityJsonAccess = activityJsonAccess;
		this.taskLogger = taskLogger;

		List<Step> steps = List.of(
			new Step(
				StepName.META_DATA_NON_UPDATABLE_CHANGE,
				List.of(new NonUpdatableMetaDataChangeMirrorTask())
			)
		);

		this.phases = List.of(
			new Phase(
				PhaseName.NON_UPDATABLE_META_DATA_CHANGE,
				steps
			)
		);
	}

	/**
	 * All six counters start at 0 because no rows are transferred, and the status is SUCCESSFUL
	 * from the start. The DataStorageEntity gets the sync's entity ID and is linked back to the
	 * log, so both sides of the association point at each other before the log is saved.
	 */
	public ActivityLogEntity newActivityLog(SynchronizationEntity sync, String startedBy) {
		var activityLog = new ActivityLogEntity();

		activityLog.setInsertedCount(0L);
		activityLog.setTotalToInsert(0L);
		activityLog.setUpdatedCount(0L);
		activityLog.setTotalToUpdate(0L);
		activityLog.setDeletedCount(0L);
		activityLog.setTotalToDelete(0L);
		activityLog.setStartDate(DateUtils.getActualDateWithoutMillis());
		activityLog.setStartedBy(startedBy);
		activityLog.setSynchronization(sync);
		activityLog.setType(ActivityType.META_DATA_NON_UPDATABLE_CHANGE);
		activityLog.setStatus(ActivityLogStatus.SUCCESSFUL);
		activityLog.setActivityState(new DataStorageEntity(sync.getEntityId()));
		activityLog.getActivityState().setActivityLog(activityLog);

		return activityLog;
	}

	public void finalizeActivityLog(ActivityLogEntity activityLog) {
		activityLog.setEndDate(DateUtils.getActualDateWithoutMillis());
		activityLog.setStatus(ActivityLogStatus.SUCCESSFUL);
	}

	/**
	 * A new MirrorJobData is created on each call, so phase-manager state is not carried over
	 * between activities.
	 */
	public void fillInActivityLog(SynchronizationEntity sync, ActivityLogEntity activityLog) {
		var jobData = new MirrorJobData();
		jobData.setSync(sync);
		jobData.setActivityLog(activityLog);

		try {
			var phaseManager = jobData.getPhaseManager();

			// Initialize phase manager
			phaseManager.init(
				phases,
				jobData,
				activityJsonAccess
			);

			// The first phase execution is run first; afterwards its first step is made current
			// and started with 0, and the result key and the sync.type variable are set while that
			// step is current, before it is marked successful and persisted.
			phaseManager.runPhaseExecution(phaseManager.getPhaseExecutions().getFirst(), jobData);

			var firstPhase = phaseManager.getPhaseExecutions().getFirst();

			// Make first step the current one
			var firstStep = phaseManager.getPhaseExecutions().getFirst().getSteps().getFirst();
			phaseManager.setCurrentStepExecution(firstStep);

			// Set final phase result message
			phaseManager.setStepAndFinalPhaseResultKey("success.default");

			// Start
			firstPhase.getSteps().getFirst().start(0);

			phaseManager.setVariable(
				"sync.type",
				"translation.activity.sync.type.META_DATA_CHANGE"
			);

			// Mark step as SUCCESS
			phaseManager.markCurrentStepExecutionAsSuccess();

			// Persist changes
			phaseManager.persistIfChanged(
				jobData.getActivityLogId(),
				jobData.getActivityStateId()
			);

			// The logger is initialised only after the state has been persisted, and the three
			// messages are logged against this activity and sync.
			taskLogger.init(activityLog.getEntityId(), sync.getEntityId());

			taskLogger.log(
				"Metadata have changed in ServiceNow and LordeTia updated its configuration database accordingly.",
				getClass()
			);

			taskLogger.log(
				"Due to changes in metadata the next synchronization will download all data.",
				getClass()
			);

			taskLogger.log(
				"Finished.",
				getClass()
			);

		} finally {
			// Runs even when a phase-manager call throws, so the logger for this activity and sync
			// pair is closed on failure too.
			taskLogger.finish(activityLog.getEntityId(), sync.getEntityId());
		}
	}

	/**
	 * Marker task for the single step: shouldBeExecuted returns true for every argument
	 * combination, and the prefix and the name are the same fixed label.
	 */
	private static final class NonUpdatableMetaDataChangeMirrorTask implements MirrorTask {

		private static final String TASK_NAME = "Non-updatable metadata change";

		private NonUpdatableMetaDataChangeMirrorTask() { }

		@Override
		public void execute(MirrorJobData jobData) {

		}

		@Override
		public void cleanup(MirrorJobData jobData, ActivityLogStatus finalStatus) {

		}

		@Override
		public boolean shouldBeExecuted(
			SnowEntityDefinitionType type,
			IsDiffSync isDiffSync,
			DatabaseType mirrorDbType,
			SyncStart syncStart,
			Long mirrorDbId
		) {
			return true;
		}

		@Override
		public String getPrefix() {
			return TASK_NAME;
		}

		@Override
		public String getName() {
			return TASK_NAME;
		}
	}
}
