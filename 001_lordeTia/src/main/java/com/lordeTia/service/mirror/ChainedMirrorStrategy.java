/*
 * Runs one synchronization as an ordered list of phases, each made of steps whose tasks run
 * through a duration-tracking wrapper. execute runs everything inside the TaskWrapperExecutor, and
 * on every path it then notifies the plugin topic, drops the logger prefix, closes the activity
 * JSON and publishes a finished event. executeTasks walks the phase executions that the
 * PhaseManager builds from the injected phases. Once the job status is failed or set to skip, it
 * starts no more phases except the last one. Step exceptions are sorted into failures or warnings
 * by handleKnownExceptions, and a kept failure is rethrown at the end wrapped in
 * FailedSynchronizationException.
 */
package com.lordeTia.service.mirror;

import com.google.common.collect.Maps;
import com.lordeTia.domain.activity.MigrationStatus;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;
import com.lordeTia.service.ActivityLogStatusService;
import com.lordeTia.service.features.TableSizeLimitExceededException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.service.mirror.errors.Errors;
import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.replication.phase.ActivityJsonAccess;
import com.lordeTia.service.mirror.replication.phase.Message;
import com.lordeTia.service.mirror.replication.phase.Phase;
import com.lordeTia.service.mirror.replication.phase.PhaseExecution;
import com.lordeTia.service.mirror.replication.phase.PhaseManager;
import com.lordeTia.service.mirror.replication.phase.PhaseName;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.replication.phase.Step;
import com.lordeTia.service.mirror.replication.phase.StepExecution;
import com.lordeTia.service.mirror.taskWrapper.TaskWrapperExecutor;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.mirror.tasks.metrics.DurationTrackingMirrorTaskWrapper;
import com.lordeTia.service.sncPlugin.SncPluginExecutor;
import com.lordeTia.system.events.SynchronizationFinishedEvent;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.util.time.DurationTracker;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.util.Assert;

public class ChainedMirrorStrategy implements MirrorStrategy {

    /**
     * Fragments matched against exception messages by containsMessages; the MySQL 1118 case
     * matches only when both parts appear in the same message.
     */
    private static final String ERROR_MESSAGE_MYSQL_1118_PART_1 = "Row size too large. The maximum row size for the used table type, not counting BLOBs, is ";
    private static final String ERROR_MESSAGE_MYSQL_1118_PART_2 = "You have to change some columns to TEXT or BLOBs";
    private static final String ERROR_MESSAGE_POSTGRES_TOO_MANY_COLUMNS = "tables can have at most 1600 columns";
    private static final String ERROR_MESSAGE_ORACLE_TOO_MANY_COLUMNS = "ORA-01792";
    private static final String ERROR_MESSAGE_MSSQL_TOO_MANY_COLUMNS = "exceeds the maximum of 1024 columns";
    private static final String ERROR_MESSAGE_ORACLE_VALUE_LARGER_THAN_ALLOWED_PRECISION = "ORA-01438";
    /**
     * Maps a phase name to the migration status reported when that phase starts; a phase name
     * missing from this map makes get return null, and that null is what gets reported.
     */
    private static final Map<PhaseName, MigrationStatus> migrationStatus = Maps.newHashMapWithExpectedSize(6);

    static {
        migrationStatus.put(PhaseName.META_DATA, MigrationStatus.GET_METADATA);
        migrationStatus.put(PhaseName.COUNT, MigrationStatus.GET_COUNTS);
        migrationStatus.put(PhaseName.REPLICATION, MigrationStatus.MIGRATE_RECORD);
        migrationStatus.put(PhaseName.DELETE, MigrationStatus.DELETE_STRATEGY);
        migrationStatus.put(PhaseName.CONSISTENCY_CHECK, MigrationStatus.CONSISTENCY_CHECK);
        migrationStatus.put(PhaseName.FINALIZATION, MigrationStatus.FINALIZATION);
    }

    /**
     * Filled through setPhases rather than injection; every run of executeTasks passes it to
     * PhaseManager.init.
     */
    private List<Phase> phases;
    @Autowired
    private TaskLogger taskLogger;
    @Autowired
    private SncPluginExecutor sncPluginExecutor;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private TaskWrapperExecutor taskWrapperExecutor;
    @Autowired
    private DurationTracker durationTracker;
    @Autowired
    private ActivityJsonAccess activityJsonAccess;
    @Autowired
    private MessageSourceAccessor messageSourceAccessor;
    @Autowired
    private ActivityLogStatusService activityLogStatusService;
    @Autowired
    private Errors errors;

    @Override
    public void execute(MirrorJobData jobData) {
        // These checks run before the wrapper, so a null job or sync throws
        // IllegalArgumentException from Spring's Assert, and none of the cleanup in the finally
        // block runs.
        Assert.notNull(jobData, "Could not execute synchronization, jobData is null");
        Assert.notNull(jobData.getSync(), "Could not execute synchronization, synchronization is null");

        taskWrapperExecutor.wrapAndRun(jobData, () -> {
            try {
                executeTasks(jobData);
                // A skip sets a warning and skipAllTasks but not failed, so a skipped run still
                // logs success here.
                if (!jobData.status().isFailed()) {
                    this.taskLogger.log("Synchronization finished successfully.", this.getClass());
                }
            } finally {
                // The finally block runs even when executeTasks throws, so failed runs also notify
                // the plugin and close the activity JSON; both of those need an activity log with
                // an entity id.
                if (jobData.getActivityLog() != null && jobData.getActivityLog().getEntityId() != null) {
                    sncPluginExecutor.execute(SncPluginTopic.SYNCHRONIZATION_RUN, jobData.getActivityLog().getEntityId());
                }
                this.taskLogger.removePrefix();
                if (jobData.getActivityLog() != null && jobData.getActivityLog().getEntityId() != null) {
                    activityJsonAccess.close(jobData.getActivityLogId(), jobData.getActivityStateId());
                }
                // The finished event is published on every path, failures included, after the
                // prefix has been removed.
                applicationContext.publishEvent(new SynchronizationFinishedEvent(this, jobData));
            }
        });
    }

    /**
     * Searches the exception's cause chain in a fixed order (interruption, table size limit,
     * duplicate master sys_ids, skip request), and the first match wins. The first three only log,
     * then mark the job failed and return null. A skip is not an error: it sets hasWarning and
     * skipAllTasks and logs its code's short description, if there is one. Anything else is
     * logged, with database-specific text when handleExceptions recognises it, and is returned so
     * that executeTasks can rethrow it.
     */
    private Exception handleKnownExceptions(MirrorJobData jobData, Exception e) {
        boolean isError = true;
        Exception exceptionToReturn = null;

        if (ExceptionUtils.findExceptionByType(e, InterruptedJobException.class) != null) {
            taskLogger.log("Synchronization interrupted.", getClass());
        } else if (ExceptionUtils.findExceptionByType(e, TableSizeLimitExceededException.class) != null) {
            TableSizeLimitExceededException tslee = ExceptionUtils.findExceptionByType(e, TableSizeLimitExceededException.class);
            // The log text is resolved from the exception's message code and arguments through the
            // MessageSourceAccessor, not taken from getMessage.
            String message = this.messageSourceAccessor.getMessage(tslee.getResolvableMessageContext().getCode(), tslee.getArguments());
            taskLogger.log(message, MirrorLogger.MessageType.ERROR, getClass());
        } else if (ExceptionUtils.findExceptionByType(e, DuplicateSysIdsInMasterTableException.class) != null) {
            DuplicateSysIdsInMasterTableException dsiimte = ExceptionUtils.findExceptionByType(e, DuplicateSysIdsInMasterTableException.class);
            taskLogger.log(dsiimte.getMessage(), MirrorLogger.MessageType.ERROR, getClass());
        } else if (ExceptionUtils.containsExceptionOfType(e, SkipRemainingStepsException.class)) {
            isError = false;
            SkipRemainingStepsException skipEx =
                ExceptionUtils.findExceptionByType(e, SkipRemainingStepsException.class);
            skipEx.getErrorCode().ifPresent(skipErrorCode -> taskLogger.log(skipErrorCode.getShortDescription(), getClass()));
        } else {
            if (!handleExceptions(e, jobData)) {
                taskLogger.logError("Synchronization failed due to error: ", e.getMessage(), getClass());
                taskLogger.logStackTrace(e);
            }

            exceptionToReturn = e;
        }

        // Whichever branch ran, an error code recorded on the activity is also logged, formatted
        // as "code (short description)".
        if(jobData.getPhaseManager().getActivity() != null) {
            Optional<ErrorCode> errorCode = jobData.getPhaseManager().getActivity().getErrorCode();
            errorCode.ifPresent(code -> taskLogger.logError(String.format("%s (%s)", code.getCode(), code.getShortDescription()), getClass()));
        }

        // isError is false only in the skip branch, so a skip never sets failed.
        if(isError) {
            jobData.status().setFailed(true);
        } else {
            jobData.status().setHasWarning(true);
            jobData.status().setSkipAllTasks(true);
        }

        return exceptionToReturn;
    }

    private void executeTasks(MirrorJobData jobData) {
        DurationTrackingMirrorTaskWrapper durationTrackingMirrorTask = new DurationTrackingMirrorTaskWrapper(durationTracker);
        PhaseManager phaseManager = jobData.getPhaseManager();
        // init must come before getPhaseExecutions, because it builds the executions from
        // this.phases for this job.
        phaseManager.init(this.phases, jobData, activityJsonAccess);
        MirrorTask.IsDiffSync isDiffSync = MirrorTask.IsDiffSync.fromBoolean(jobData.isDifferenceSync());
        Exception ex = null;

        List<PhaseExecution> phaseExecutions = phaseManager.getPhaseExecutions();
        MirrorJobStatus jobStatus = jobData.status();

        for (int i = 0; i < phaseExecutions.size(); i++) {
            boolean isFinalPhase = i == phaseExecutions.size() - 1;
            // After a failure or skip request, later phases are passed over. The last phase in the
            // list is still tried, subject to canBeExecuted.
            if ((!jobStatus.isFailed() && !jobStatus.skipAllTasks()) || isFinalPhase) {
                if (phaseExecutions.get(i).canBeExecuted(jobData)){
                    PhaseExecution phaseExecution = phaseManager.runPhaseExecution(phaseExecutions.get(i), jobData);
                    // The display name is the message at translation.activity.<name>.title,
                    // falling back to the raw phase name when no message is defined.
                    String localizedPhaseName = messageSourceAccessor.getMessage(String.format("translation.activity.%s.title", phaseExecution.getName()), phaseExecution.getName());
                    taskLogger.log("Phase started: %s", localizedPhaseName, this.getClass());
                    activityLogStatusService.updateMigrationStatus(migrationStatus.get(phaseManager.getPhaseOfPhaseExecution(phaseExecution).getName()));

                    try {
                        executeSteps(jobData, durationTrackingMirrorTask, phaseManager, isDiffSync, phaseExecution);
                    } catch (Exception e) {
                        // Each caught exception replaces ex with what handleKnownExceptions
                        // returns, so ex holds the outcome of the most recent phase that threw,
                        // which may be null.
                        ex = handleKnownExceptions(jobData, e);
                    }
                    // The phase's final result key is applied while the run is still unfailed, and
                    // always for the last phase.
                    if (!jobStatus.isFailed() || isFinalPhase) {
                        phaseManager.usePhaseFinalResultKey();
                    }

                    this.taskLogger.log("Phase finished: %s", localizedPhaseName, this.getClass());
                }
            }
        }

        // Clears the reported migration status once no phase is running.
        activityLogStatusService.updateMigrationStatus(null);

        // State is stored before any rethrow, so a failed run's phase and step results are
        // persisted too.
        phaseManager.storeState(jobData);

        // Only failures whose exception was kept, which is the generic branch, are rethrown.
        // Interruption, size-limit and duplicate cases end with the status failed but no
        // exception.
        if (jobStatus.isFailed() && ex != null) {
            throw new FailedSynchronizationException("Synchronization failed due to error", ex);
        }
    }

    /**
     * Runs each step of one phase in order, making it the PhaseManager's current step before its
     * body runs. A step becomes RUNNING only when at least one of its tasks passes
     * shouldBeExecuted, and state is stored at step start and before each task. A task exception
     * leaves the loop at once and reaches the catch in executeTasks.
     */
    private void executeSteps(MirrorJobData jobData, DurationTrackingMirrorTaskWrapper durationTrackingMirrorTaskWrapper,
                              PhaseManager phaseManager, MirrorTask.IsDiffSync isDiffSync, PhaseExecution phaseExecution) {
        for (StepExecution currentStepExecution : phaseExecution.getSteps()) {
            phaseManager.setCurrentStepExecution(currentStepExecution);

            phaseManager.withCurrentStepExecution(stepExecution -> {
                Step step = phaseManager.getStepOfStepExecution(stepExecution);
                stepExecution.start(taskLogger.getCurrentLine());
                // An IGNORED step keeps its existing result key, but its tasks are still checked
                // below and can still switch it to RUNNING.
                if (stepExecution.getStatus() != Status.IGNORED) {
                    stepExecution.setResultKey(step.getDefaultRunningKey(), step.getDefaultRunningArgs());
                }
                this.taskLogger.logDebug("Step started: %s", step.getNameHumanReadable(), this.getClass());
                phaseManager.storeState(jobData);

                int tasksExecuted = 0;
                for (MirrorTask task : step.getTasks()) {
                    if (task.shouldBeExecuted(jobData.getSncObjectType(), isDiffSync, jobData.getMirrorDbType(), jobData.getSyncStart(), jobData.getSync().getMirrorDbPriorityId())) {
                        // Without debug logging, the info-level start line is written only when
                        // the first eligible task is about to run, so steps with no eligible task
                        // leave no info lines.
                        if(tasksExecuted == 0 && !this.taskLogger.isDebugEnabled()) {
                            this.taskLogger.log("Step started: %s", step.getNameHumanReadable(), this.getClass());
                        }
                        stepExecution.setStatus(Status.RUNNING);
                        tasksExecuted++;

                        phaseManager.storeState(jobData);
                        taskLogger.runWithPrefix(task.getPrefix(), () -> {
                            try {
                                durationTrackingMirrorTaskWrapper.with(stepExecution, jobData).execute(task);
                            } catch (Exception e) {
                                // A skip request marks the step as a warning, with its reason as a
                                // message of the step that the activity shows, and anything else
                                // marks it failed with the matched error. Both are rethrown, so
                                // the rest of this phase's tasks and steps are abandoned.
                                if(e instanceof SkipRemainingStepsException) {
                                    SkipRemainingStepsException skipEx = (SkipRemainingStepsException) e;
                                    stepExecution.setWarningCode(skipEx.getErrorCode().orElse(null));
                                    skipEx.getErrorCode().ifPresent(code -> stepExecution.addMessage(
                                            new Message(code, "errors." + code.name() + ".shortDescription", null)));
                                    phaseManager.markCurrentStepExecutionAsWarning();
                                    phaseManager.setPhaseResultKey("warning.default");
                                } else {
                                    stepExecution.fail(e, errors.findError(e));
                                    phaseManager.markCurrentStepExecutionAsFailed();
                                    phaseManager.setPhaseResultKey("failure.default");
                                }
                                throw e;
                            }
                        });
                    }
                }
                // Reached only when no task threw, because the rethrow above skips it.
                stepExecution.finish();

                // The info-level finish line pairs with the info start line, which is written only
                // when a task ran.
                if(tasksExecuted > 0) {
                    this.taskLogger.log("Step finished: %s", step.getNameHumanReadable(), this.getClass());
                } else {
                    this.taskLogger.logDebug("Step finished: %s", step.getNameHumanReadable(), this.getClass());
                }
            });
        }

    }

    /**
     * Tries each known database message pattern in turn and logs the explanation of the first
     * match; only the Oracle precision case also logs the stack trace. Returning false tells the
     * caller to log the generic failure and stack trace instead.
     */
    private boolean handleExceptions(Exception e, MirrorJobData jobData){
        if(handleException(e, "Synchronization failed because SQL row size is too big. This is a limitation of MySQL database. To tackle the issue " +
            "please remove some columns from synchronization. If synchronizing a view you can generate SQL script using LordeTia and use that script to manually create a " +
            "database view.", jobData, false, ERROR_MESSAGE_MYSQL_1118_PART_1, ERROR_MESSAGE_MYSQL_1118_PART_2)) {
            return true;
        } else if (handleException(e, "Synchronization failed because it contains too many columns. This is a limitation of PostgreSQL database. It can " +
            "contain 250 - 1600 columns depending on column types. To tackle the issue please remove some columns from synchronization. If synchronizing a view you can generate " +
            "SQL script using LordeTia and use that script to manually create a database view.", jobData, false, ERROR_MESSAGE_POSTGRES_TOO_MANY_COLUMNS)) {
            return true;
        } else if (handleException(e, "Synchronization failed because it contains too many columns. This is a limitation of Oracle database. It can " +
            "contain at most 1000 columns. To tackle the issue please remove some columns from synchronization.", jobData, false, ERROR_MESSAGE_ORACLE_TOO_MANY_COLUMNS)) {
            return true;
        } else if (handleException(e, "Synchronization failed because it contains too many columns. This is a limitation of SQL Server database. It can " +
            "contain at most 1024 columns. To tackle the issue please remove some columns from synchronization.", jobData, false, ERROR_MESSAGE_MSSQL_TOO_MANY_COLUMNS)) {
            return true;
        } else if (handleException(e, "Failed to insert data into one of the numeric (number, float, double) fields because the value is larger than " +
            "specified precision allowed for this column. In some cases ServiceNow exceeds the maximal length of the column. To resolve the issue one have to find out which column causes the problem " +
            "and manually alter its maximal length in mirror database.", jobData, true, ERROR_MESSAGE_ORACLE_VALUE_LARGER_THAN_ALLOWED_PRECISION)) {
            return true;
        }

        return false;
    }

    private boolean handleException(Exception e, String logMessage, MirrorJobData jobData, boolean logException, String... errorMessages) {
        if (containsMessages(e, errorMessages)) {
            // The log line appends the root cause message to the fixed explanation, so the
            // database's own text stays visible.
            taskLogger.log(logMessage  + " Original error message: " + ExceptionUtils.getRootCauseMessage(e), MirrorLogger.MessageType.ERROR, getClass());

            if (logException) {
                taskLogger.logStackTrace(e);
            }

            return true;
        }

        return false;
    }

    /**
     * Looks only at e.getMessage(), not at its causes, so a fragment that appears only in a
     * wrapped cause does not match. A null message matches nothing, and an empty fragment array
     * returns true because 0 equals 0.
     */
    private boolean containsMessages(Exception e, String... errorMessages) {
        int messagesContained = 0;
        for (String errorMessage : errorMessages) {
            if (e.getMessage() != null && e.getMessage().contains(errorMessage)) {
                messagesContained++;
            }
        }

        return messagesContained == errorMessages.length;
    }

    public void setPhases(List<Phase> phases) {
        this.phases = phases;
    }

    public void setTaskLogger(TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }

}
