/*
 * Sets up and records a clean-local-data activity made of one phase holding one step, whose task
 * does no work of its own. The constructor builds that fixed phase list once. init hands the list
 * to the PhaseManager carried by the job data, starts the first step, sets the sync type variable
 * and persists the state. Afterwards, success or fail sets the result key, closes that same first
 * step and stores the activity JSON through ActivityJsonAccess. success reads the first phase and
 * step without checking them, so init must run first; fail checks both and also copes with a
 * missing activity.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.phase.ActivityJsonAccess;
import com.lordeTia.service.mirror.replication.phase.Phase;
import com.lordeTia.service.mirror.replication.phase.PhaseExecution;
import com.lordeTia.service.mirror.replication.phase.PhaseManager;
import com.lordeTia.service.mirror.replication.phase.PhaseName;
import com.lordeTia.service.mirror.replication.phase.Step;
import com.lordeTia.service.mirror.replication.phase.StepExecution;
import com.lordeTia.service.mirror.replication.phase.StepName;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.web.synchronization.activity.KeyAndArgs;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * {@link PhaseManager} for clean local data action.<p/>
 *
 * This class manages the following steps:
 * <ol>
 *     <li>Cleaning; name: {@link StepName#CLEAN_AND_SYNC}</li>
 * </ol>
 */
@Component
public class CleanActionPhaseManager {

    /**
     * Built once in the constructor and handed to every init call; List.of makes it unmodifiable,
     * so jobs sharing this singleton component cannot alter it.
     */
    private final List<Phase> phases;
    private final ActivityJsonAccess activityJsonAccess;

    /**
     * Wraps a single CleanupMirrorTask in the CLEAN_AND_SYNC step, and that step in the
     * CLEAN_AND_SYNC phase.
     */
    public CleanActionPhaseManager(ActivityJsonAccess activityJsonAccess) {
        this.activityJsonAccess = activityJsonAccess;
        final List<Step> steps = List.of(
                new Step(StepName.CLEAN_AND_SYNC, List.of(new CleanupMirrorTask()))
        );
        this.phases = List.of(
                new Phase(PhaseName.CLEAN_AND_SYNC, steps)
        );
    }

    /**
     * Order matters here: the phase list is given to the manager, the first phase execution runs,
     * and only then is its first step made current, labelled as running, started and persisted.
     */
    public void init(MirrorJobData mirrorJobData) {
        final PhaseManager phaseManager = mirrorJobData.getPhaseManager();

        phaseManager.init(phases, mirrorJobData, activityJsonAccess);
        // Runs the first phase execution before any step is selected, so the
        // setCurrentStepExecution call below finds the step executions it creates.
        phaseManager.runPhaseExecution(phaseManager.getPhaseExecutions().getFirst(), mirrorJobData);

        // Final setup of the phase manager before run.
        phaseManager.setCurrentStepExecution(phaseManager.getPhaseExecutions().getFirst().getSteps().getFirst());

        // Placeholder result for both the step and the final phase while the clean runs; success
        // or fail replaces it.
        phaseManager.setStepAndFinalPhaseResultKey("running.default");

        // Marks the one step as started so that its later finish or fail has a running step to
        // close.
        phaseManager.getPhaseExecutions().getFirst().getSteps().getFirst().start(0);

        // Set the variable
        phaseManager.setVariable("sync.type", "translation.activity.sync.type.CLEAN");

        // Store the state and phase manager
        phaseManager.persistIfChanged(mirrorJobData.getActivityLogId(), mirrorJobData.getActivityStateId());
    }

    /**
     * Writes the caller's key and arguments as the result, finishes the single step and stores the
     * whole activity as JSON; it expects init to have built the phase and step.
     */
    public void success(PhaseManager phaseManager, Long activityLogId, Long activityStateId, KeyAndArgs keyAndArgs) {
        // Set proper result key.
        phaseManager.setStepAndFinalPhaseResultKey(keyAndArgs.key(), keyAndArgs.args());

        phaseManager.getPhaseExecutions().getFirst().getSteps().getFirst().finish();

        activityJsonAccess.storeState(activityLogId, activityStateId, phaseManager.getActivity().asJson());
    }

    /**
     * Unlike success, this may run when init never completed, so it guards both the step lookup
     * and the activity before storing.
     */
    public void fail(PhaseManager phaseManager, Long activityLogId, Long activityStateId, String resultKey, Object... resultArgs) {
        // Set proper result key.
        phaseManager.setStepAndFinalPhaseResultKey(resultKey, resultArgs);

        // Skips failing the step when no phase execution exists, or when the first one has no
        // steps.
        if (!phaseManager.getPhaseExecutions().isEmpty() && !phaseManager.getPhaseExecutions().getFirst().getSteps().isEmpty()) {
            phaseManager.getPhaseExecutions().getFirst().getSteps().getFirst().fail();
        }

        // Stores an empty string rather than JSON when the manager holds no activity.
        activityJsonAccess.storeState(activityLogId, activityStateId,
                phaseManager.getActivity() == null ? "" : phaseManager.getActivity().asJson());
    }

    /**
     * Gives the step a task named "Cleaning"; execute and cleanup do nothing, and the task always
     * reports that it should run.
     */
    private static final class CleanupMirrorTask implements MirrorTask {

        private static final String TASK_NAME = "Cleaning";

        @Override
        public void execute(MirrorJobData context) {
            // Do nothing
        }

        @Override
        public void cleanup(MirrorJobData context, ActivityLogStatus status) {
            // Do nothing
        }

        @Override
        public boolean shouldBeExecuted(
                SnowEntityDefinitionType sourceType,
                IsDiffSync isDiffSync,
                DatabaseType databaseType,
                SyncStart syncStart,
                Long mirrorId) {
            // Eligible for every source type, database, start mode and mirror ID; no argument is
            // consulted.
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
