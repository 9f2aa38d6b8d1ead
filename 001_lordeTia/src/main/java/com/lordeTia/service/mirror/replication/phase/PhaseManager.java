package com.lordeTia.service.mirror.replication.phase;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.tasks.MirrorTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Manages phases, steps and statuses that are being executed and persists their state.
 */
public class PhaseManager {

    /**
     * Data structure containing all the phases and statuses of the mirror job that is being executed.
     */
    private Activity activity;

    /**
     * Executions of all phases.
     */
    private List<PhaseExecution> phaseExecutions = Collections.emptyList();

    /**
     * Maps {@link PhaseExecution}s to {@link Phase}s.
     */
    private final Map<PhaseExecution, Phase> phaseMap = new HashMap<>();

    /**
     * Maps {@link Step}s to {@link StepExecution}s.
     */
    private final Map<Step, StepExecution> stepToExecutionMap = new HashMap<>();

    /**
     * Maps {@link StepExecution}s to {@link Step}s.
     */
    private final Map<StepExecution, Step> executionToStepMap = new HashMap<>();

    /**
     * {@link StepExecution}s by step id, in insertion order.
     */
    private final Map<StepId, StepExecution> stepExecutions = new LinkedHashMap<>();

    /**
     * Phase that is currently being executed. null if not set yet.
     */
    private PhaseExecution currentPhaseExecution;

    /**
     * Step that is currently being executed. null if not set yet.
     */
    private StepExecution currentStepExecution;

    /**
     * If the {@link Phase} is complete, this is the result.
     */
    private String phaseFinalResultKey = null;
    private Object[] phaseFinalResultArgs = null;

    /**
     * Stores the Activity as Json.
     */
    private ActivityJsonAccess activityJsonAccess;

    /**
     * Starts at -1, below any mod count of zero or more, so the first persistIfChanged call always
     * stores.
     */
    private final AtomicInteger lastStored = new AtomicInteger(-1);

    /**
     * Initializes {@link PhaseManager} state from phases and steps.
     */
    public void init(final List<Phase> phases, final MirrorJobData jobData, final ActivityJsonAccess activityJsonAccess) {
        this.activityJsonAccess = activityJsonAccess;
        phaseExecutions = new ArrayList<>(phases.size());
        for (final Phase phase : phases) {

            final List<StepExecution> stepExecutions = new ArrayList<>(phase.getSteps().size());
            for (final Step step : phase.getSteps()) {
                final StepExecution stepExecution = new StepExecution(step);
                // Every step starts with the none key and empty args, including steps that are
                // about to be ignored.
                stepExecution.setResultKey(step.getDefaultNoneKey(), step.getDefaultNoneArgs());

                // Runs before any phase starts, so steps with nothing to run already show as
                // IGNORED in the first stored activity.
                optionallyIgnore(stepExecution, step, jobData);

                stepExecutions.add(stepExecution);
                // Both lookup maps are filled only here. A step or execution not created by init
                // is not found by the getters below.
                stepToExecutionMap.put(step, stepExecution);
                executionToStepMap.put(stepExecution, step);
            }

            final PhaseExecution phaseExecution = new PhaseExecution(phase.getName(), stepExecutions);
            phaseExecution.setResultKey(phase.getDefaultNoneKey(jobData));
            phaseExecutions.add(phaseExecution);
            phaseMap.put(phaseExecution, phase);
        }
        // The activity is built over the same list that getPhaseExecutions returns.
        this.activity = new Activity(phaseExecutions);
    }

    public void storeState(final MirrorJobData mirrorJobData) {
        // Writes every time. It neither checks nor updates lastStored, so a later persistIfChanged
        // may write the same state again.
        activityJsonAccess.storeState(mirrorJobData.getActivityLogId(), mirrorJobData.getActivityStateId(), getActivity().asJson());
    }

    /**
     * Marks the step execution as ignored when none of the step's tasks should be executed.
     */
    private void optionallyIgnore(final StepExecution stepExecution, final Step step, final MirrorJobData jobData) {
        final MirrorTask.IsDiffSync isDiffSync = MirrorTask.IsDiffSync.fromBoolean(jobData.isDifferenceSync());

        int tasksIgnored = 0;
        for (final MirrorTask task : step.getTasks()) {
            if (!task.shouldBeExecuted(jobData.getSncObjectType(), isDiffSync, jobData.getMirrorDbType(),
                jobData.getSyncStart(), jobData.getSync().getMirrorDbPriorityId())) {
                tasksIgnored++;
            }
        }
        // A step with no tasks also matches here (0 == 0) and is ignored.
        if (tasksIgnored == step.getTasks().size()) {
            stepExecution.ignore();
        }
    }

    public List<PhaseExecution> getPhaseExecutions() {
        return phaseExecutions;
    }

    public StepExecution getStepExecution(final Step step) {
        return stepToExecutionMap.get(step);
    }

    /**
     * Takes actions resulting from selecting a new {@link StepExecution}.
     */
    public void setCurrentStepExecution(final StepExecution currentStepExecution) {
        this.currentStepExecution = currentStepExecution;
        activity.incrementModCount();
    }

    /**
     * Takes actions resulting from starting a new {@link Phase}. Returns the started phase execution.
     *
     * @param phaseExecution {@link Phase} that is being executed.
     * @param mirrorJobData  Mirror job data used to get the default running key.
     * @return The started phase execution.
     */
    public PhaseExecution runPhaseExecution(final PhaseExecution phaseExecution, final MirrorJobData mirrorJobData) {
        currentPhaseExecution = phaseExecution;
        // Clears any final result saved during the previous phase, so usePhaseFinalResultKey
        // cannot apply it to this one.
        phaseFinalResultKey = null;
        phaseFinalResultArgs = null;
        // The phase must be one created by init. Otherwise the phase lookup returns null and this
        // line throws. Setting the running key here does not increase the mod count.
        currentPhaseExecution.setResultKey(getPhaseOfPhaseExecution(phaseExecution).getDefaultRunningKey(mirrorJobData));
        return currentPhaseExecution;
    }

    /**
     * Returns {@link #currentStepExecution}.
     */
    public StepExecution getCurrentStepExecution() {
        return currentStepExecution;
    }

    /**
     * Returns {@link #currentPhaseExecution}.
     */
    public PhaseExecution getCurrentPhaseExecution() {
        return currentPhaseExecution;
    }

    /**
     * Sets {@link PhaseExecution#resultKey} to {@link #currentPhaseExecution} when necessary.
     *
     * @param resultKey Result key.
     * @param args      Result key parameters.
     */
    public void setPhaseResultKey(final String resultKey, final Object... args) {
        if (currentPhaseExecution == null) {
            return;
        }
        // Counts a change only when the key or the args differ. Arrays.equals compares element by
        // element, so a new array holding equal values is not a change.
        if (!Objects.equals(currentPhaseExecution.getResultKey(), resultKey)
            || !Arrays.equals(currentPhaseExecution.getResultArgs(), args)) {
            currentPhaseExecution.setResultKey(resultKey, args);
            activity.incrementModCount();
        }
    }

    /**
     * Sets {@link StepExecution#resultKey} to {@link #currentStepExecution} when necessary.
     *
     * @param resultKey Result key.
     * @param args      Result key parameters.
     */
    public void setStepResultKey(final String resultKey, final Object... args) {
        if (currentStepExecution == null) {
            return;
        }
        // The step's getResultArgs never returns null, so passing null args always counts as a
        // change even though an empty array is what gets stored.
        if (!Objects.equals(currentStepExecution.getResultKey(), resultKey)
            || !Arrays.equals(currentStepExecution.getResultArgs(), args)) {
            currentStepExecution.setResultKey(resultKey, args);
            activity.incrementModCount();
        }
    }

    public void setStepFinalStatus(final Status status) {
        if (currentStepExecution == null) {
            return;
        }
        // The final status takes effect only when the step's finish() runs.
        currentStepExecution.setFinalStatus(status);
        activity.incrementModCount();
    }

    /**
     * Sets both the {@link #currentPhaseExecution} and {@link #currentStepExecution} results.
     *
     * @param resultKey Result key.
     * @param args      Results key parameters.
     */
    public void setStepAndPhaseResultKey(final String resultKey, final Object... args) {
        // The phase is set before the step. Each is skipped separately when no current phase or
        // step is set.
        setPhaseResultKey(resultKey, args);
        setStepResultKey(resultKey, args);
    }

    /**
     * Sets the step result at the moment and saves the result as future final result for phase. The saved value is
     * set to the phase by {@link #usePhaseFinalResultKey()}.
     *
     * @param resultKey Result key.
     * @param args      Results key parameters.
     */
    public void setStepAndFinalPhaseResultKey(final String resultKey, final Object... args) {
        // Only the step update below can increase the mod count. Saving the final phase key does
        // not.
        this.phaseFinalResultKey = resultKey;
        this.phaseFinalResultArgs = args;
        setStepResultKey(resultKey, args);
    }

    /**
     * Sets the {@link #phaseFinalResultKey}. Use {@link #usePhaseFinalResultKey()} to use the value as current phase
     * result key.
     */
    public void setPhaseFinalResultKey(final String resultKey, final Object... args) {
        this.phaseFinalResultKey = resultKey;
        this.phaseFinalResultArgs = args;
        activity.incrementModCount();
    }

    /**
     * Clears {@link #phaseFinalResultKey}.
     */
    public void clearPhaseFinalResultKey() {
        this.phaseFinalResultKey = null;
        this.phaseFinalResultArgs = null;
        activity.incrementModCount();
    }

    /**
     * Sets the current phase execution result key to already set {@link #phaseFinalResultKey}. If not set, does
     * nothing.
     */
    public void usePhaseFinalResultKey() {
        if (this.phaseFinalResultKey != null) {
            // Goes through setPhaseResultKey, so nothing happens when no phase is current, and it
            // counts as a change only if the value differs.
            setPhaseResultKey(this.phaseFinalResultKey, this.phaseFinalResultArgs);
        }
    }

    /**
     * Adds logData to the logs of the {@link #currentStepExecution}.
     *
     * @param logData Log message.
     */
    public void addLogDataToCurrentStep(final String logData) {
        if (currentStepExecution == null) {
            return;
        }
        currentStepExecution.addLogData(logData);
        activity.incrementModCount();
    }

    /**
     * If {@link #currentStepExecution} is set, marks it as {@link Status#FINISHED_WARNING}.
     */
    public void markCurrentStepExecutionAsWarning() {
        // Returning early when the status is already set keeps the mod count unchanged, so no
        // store is triggered.
        if (currentStepExecution == null || currentStepExecution.getStatus() == Status.FINISHED_WARNING) {
            return;
        }

        currentStepExecution.setStatus(Status.FINISHED_WARNING);
        activity.incrementModCount();
    }

    /**
     * If {@link #currentStepExecution} is set, marks it as {@link Status#FAILED}.
     */
    public void markCurrentStepExecutionAsFailed() {
        if (currentStepExecution == null || currentStepExecution.getStatus() == Status.FAILED) {
            return;
        }

        currentStepExecution.setStatus(Status.FAILED);
        activity.incrementModCount();
    }

    /**
     * If {@link #currentStepExecution} is set, marks it as {@link Status#FINISHED_SUCCESSFULLY}.
     */
    public void markCurrentStepExecutionAsSuccess() {
        if (currentStepExecution == null || currentStepExecution.getStatus() == Status.FINISHED_SUCCESSFULLY) {
            return;
        }

        currentStepExecution.setStatus(Status.FINISHED_SUCCESSFULLY);
        activity.incrementModCount();
    }

    public Map<StepId, StepExecution> getStepExecutions() {
        return stepExecutions;
    }

    public Phase getPhaseOfPhaseExecution(final PhaseExecution phaseExecution) {
        return phaseMap.get(phaseExecution);
    }

    public Step getStepOfStepExecution(final StepExecution stepExecution) {
        return executionToStepMap.get(stepExecution);
    }

    public Activity getActivity() {
        return activity;
    }

    public void setVariable(final String key, final Object value) {
        // Always counts as a change, even when the same value is put again.
        activity.getVariables().put(key, value);
        activity.incrementModCount();
    }

    public void withCurrentStepExecution(final Consumer<StepExecution> consumer) {
        // The consumer receives null when no step is current. The mod count increases whatever the
        // consumer does.
        consumer.accept(currentStepExecution);
        activity.incrementModCount();
    }

    /**
     * Stores the activity state only if it was modified since the last store.
     */
    public void persistIfChanged(final Long activityLogId, final Long dataStorageId) {
        // Stores only when the mod count has grown since the last store. Repeated calls with no
        // change in between write nothing.
        if (lastStored.get() < activity.getModCount()) {
            // The count is recorded before the write. If storeState throws, this count still
            // counts as stored, and the state is written again only after a further change.
            lastStored.set(activity.getModCount());
            activityJsonAccess.storeState(activityLogId, dataStorageId, activity.asJson());
        }
    }
}
