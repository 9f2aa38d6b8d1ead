package com.lordeTia.service.mirror.replication.phase;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.lordeTia.mirrordb.CurrentInstantProvider;
import com.lordeTia.mirrordb.CurrentInstantProviderImpl;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.util.time.DurationTracker;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * Stores information about an executed step. The execution can be created without {@link Step} so it can be
 * persisted in the job activity and read back.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(using = StepExecutionSerializer.class)
@JsonDeserialize(using = StepExecutionDeserializer.class)
public class StepExecution {

    /**
     * Returned by getResultArgs while resultArgs is null, for example after the full constructor
     * was given null args.
     */
    private static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * Provides the current time.
     */
    @JsonIgnore
    private CurrentInstantProvider currentInstantProvider = new CurrentInstantProviderImpl();

    /**
     * Key of the message to get from i18n, that describes the result of a {@link Step} execution.
     */
    private String resultKey;

    /**
     * Values to insert into the i18n message.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Object[] resultArgs;

    private ErrorCode errorCode;
    private String errorMessageKey;
    private Object[] errorMessageKeyArgs;
    private String errorMessage;
    private String errorStackTrace;

    @JsonIgnore
    private ErrorCode warningCode;

    private final StepName stepName;

    /**
     * Messages produced while executing the step.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final List<Message> messages = new ArrayList<>(0);

    /**
     * Duration tracking of the step.
     */
    @JsonIgnore
    private final DurationTracker.Duration duration = new DurationTracker.Duration();

    /**
     * Step this execution was used for.
     */
    @JsonIgnore
    private final Optional<Step> step;

    /**
     * Status of the current step.
     */
    private Status status = Status.NOT_EXECUTED_YET;

    /**
     * In case we don't want the step to finish with default success status, we can set the final status here.
     */
    @JsonIgnore
    private Status finalStatus;

    private Instant startedAt;

    private Instant finishedAt;

    /**
     * Stays null until the first addLogData, so getLogData can return null.
     */
    private List<String> logData = null;

    /**
     * Line number given when the step execution was started.
     */
    private int lineNumber = 0;

    public StepExecution(final Step step) {
        // The step must not be null, because its name is read before the delegate constructor
        // runs.
        this(step.getStepName(), step);
    }

    @JsonCreator
    public StepExecution(final StepName stepName) {
        this(stepName, (Step) null);
    }

    /**
     * Constructor with a custom provider of the current time.
     */
    public StepExecution(final StepName stepName, final CurrentInstantProvider currentInstantProvider) {
        this(stepName, (Step) null);
        // Replaces the default provider created by the field initializer. The delegate constructor
        // runs first.
        this.currentInstantProvider = currentInstantProvider;
    }

    /**
     * Restores persisted state. The final status, error fields and step are not restored. With no
     * step, finish() cannot replace a null or running key with the default success key.
     */
    public StepExecution(final StepName stepName, final Status status, final String resultKey, final Object[] resultArgs,
            final Instant startAt, final Instant finishAt, final List<String> logData, final int lineNumber) {
        this(stepName, (Step) null);
        this.resultKey = resultKey;
        this.resultArgs = resultArgs;
        this.status = status;
        this.startedAt = startAt;
        this.finishedAt = finishAt;
        this.logData = logData;
        this.lineNumber = lineNumber;
    }

    private StepExecution(final StepName stepName, final Step step) {
        this.stepName = stepName;
        this.step = step != null ? Optional.of(step) : Optional.empty();
    }

    public DurationTracker.Duration getDuration() {
        return duration;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(final Status status) {
        this.status = status;
    }

    public Optional<Step> getStep() {
        return step;
    }

    public String getName() {
        return stepName.getStepName();
    }

    public StepName getStepName() {
        return stepName;
    }

    /**
     * Sets {@link #status} to {@link Status#RUNNING} and records the start time.
     *
     * @param lineNumber Line number of this current step.
     */
    public void start(final int lineNumber) {
        status = Status.RUNNING;
        startedAt = currentInstantProvider.now();
        this.lineNumber = lineNumber;
    }

    /**
     * Finishes the {@link StepExecution} with {@link #finalStatus} if set, otherwise with
     * {@link Status#FINISHED_SUCCESSFULLY}.
     */
    public void finish() {
        // After ignore(), the final status is IGNORED, so a later finish() keeps the step ignored
        // instead of marking it successful.
        finish(finalStatus != null ? finalStatus : Status.FINISHED_SUCCESSFULLY);
    }

    /**
     * Immediately sets {@link #status} to {@link Status#IGNORED}.
     */
    public void ignore() {
        status = Status.IGNORED;
        // Both fields are set. Setting only the status would let finish() overwrite it with
        // FINISHED_SUCCESSFULLY.
        finalStatus = Status.IGNORED;
    }

    /**
     * Finishes the {@link StepExecution} with {@link Status#FAILED}.
     */
    public void fail() {
        // Always FAILED, regardless of any final status set earlier.
        finish(Status.FAILED);
    }

    /**
     * Sets the failure status and stores the error description.
     */
    public void fail(final Exception e, final Optional<com.lordeTia.service.mirror.errors.Error> error) {
        // The error is recorded first. The "failure.default" key does not start with "running.",
        // so finish() leaves it in place. The final status keeps a later finish() at FAILED.
        setError(e, error);

        setResultKey("failure.default");
        setFinalStatus(Status.FAILED);

        finish(Status.FAILED);
    }

    private void setError(final Exception e, final Optional<com.lordeTia.service.mirror.errors.Error> error) {
        errorMessage = ExceptionUtils.getConcatenatedTopLevelAndRootMessages(e);
        errorStackTrace = ExceptionUtils.getStackTrace(e);
        // Each error field changes only when an error is present. Without one, the earlier code,
        // key and args remain.
        error.ifPresent(err -> errorCode = err.getCode());
        error.ifPresent(err -> errorMessageKey = err.getMessageKey());
        // Relies on errorMessage having been set above, so it must stay after that assignment.
        error.ifPresent(err -> errorMessageKeyArgs = err.getMessageArgs(errorMessage, e));
    }

    public void setErrors(final ErrorCode errorCode, final String errorMessageKey, final Object[] errorMessageKeyArgs, final String errorMessage,
            final String errorStackTrace, final ErrorCode warningCode) {
        this.errorCode = errorCode;
        this.errorMessageKey = errorMessageKey;
        this.errorMessageKeyArgs = errorMessageKeyArgs;
        this.errorMessage = errorMessage;
        this.errorStackTrace = errorStackTrace;
        this.warningCode = warningCode;
    }

    public void setFinalStatus(final Status status) {
        finalStatus = status;
    }

    /**
     * Sets {@link #status} and the finish time. A missing or running result key is replaced by the step's default
     * success key, or by its default none key when the step was ignored (it did not run).
     */
    private void finish(final Status status) {
        this.status = status;
        finishedAt = currentInstantProvider.now();

        // Only a null key or a "running." key is replaced, and only when the step is known.
        // Deserialized executions keep their running key.
        if (resultKey == null || resultKey.startsWith("running.")) {
            step.ifPresent(it -> {
                if (status == Status.IGNORED) {
                    setResultKey(it.getDefaultNoneKey(), it.getDefaultNoneArgs());
                } else {
                    setResultKey(it.getDefaultSuccessKey(), it.getDefaultSuccessArgs());
                }
            });
        }
    }

    public Instant getStartedAt() {
        return startedAt;
    }

    public Instant getFinishedAt() {
        return finishedAt;
    }

    public void setResultKey(final String resultKey, final Object... args) {
        this.resultKey = resultKey;
        // Null args are stored as an empty array. Other args are copied, so later changes to the
        // caller's array do not reach the stored args.
        if (args == null) {
            this.resultArgs = new Object[] {};
        }
        else {
            this.resultArgs = Arrays.copyOf(args, args.length);
        }
    }

    public Object[] getResultArgs() {
        return resultArgs == null ? EMPTY_ARRAY : resultArgs;
    }

    public String getResultKey() {
        return resultKey;
    }

    public void addLogData(final String data) {
        if (this.logData == null) {
            this.logData = new ArrayList<>(1);
        }
        this.logData.add(data);
    }

    public List<String> getLogData() {
        return logData;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorStackTrace() {
        return errorStackTrace;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(final ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessageKey() {
        return errorMessageKey;
    }

    public void setErrorMessageKey(final String errorMessageKey) {
        this.errorMessageKey = errorMessageKey;
    }

    public Object[] getErrorMessageKeyArgs() {
        return errorMessageKeyArgs;
    }

    public void setErrorMessageKeyArgs(final Object[] errorMessageKeyArgs) {
        this.errorMessageKeyArgs = errorMessageKeyArgs;
    }

    @JsonIgnore
    public long computeDurationMillis() {
        // Returns 0 until both times are set. For example, started at 1000 ms and finished at 3500
        // ms gives 2500.
        if (startedAt == null || finishedAt == null) {
            return 0;
        }
        return finishedAt.toEpochMilli() - startedAt.toEpochMilli();
    }

    public List<Message> getMessages() {
        return messages;
    }

    @JsonIgnore
    public void addMessage(final Message message) {
        this.messages.add(message);
    }

    public ErrorCode getWarningCode() {
        return warningCode;
    }

    public void setWarningCode(final ErrorCode warningCode) {
        this.warningCode = warningCode;
    }

    @Override
    public String toString() {
        // Executions without a step, such as deserialized ones, show "Unknown name".
        return "Step: '" + step.map(Step::getNameHumanReadable).orElse("Unknown name") + "', status: '" + (
                status != null ? status.toString().toLowerCase() : "unknown") + "' result: '"
                + (resultKey != null ? resultKey : "unknown") + "'";
    }
}
