/*
 * Snapshot of an activity, its phases and their steps, built by fromActivity and written out as
 * JSON by toJson. fromActivity copies each phase's name, result key and arguments in source order.
 * For each step it copies name, status, timestamps, line number, result, error details and
 * messages. The DTOs keep whatever map, list and array references the Activity getters return,
 * without copying them here. Jackson writes each object through its public getters, so the JSON
 * property names follow the getter names.
 */
package com.lordeTia.web.synchronization.activity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.service.mirror.replication.phase.Activity;
import com.lordeTia.service.mirror.replication.phase.Message;
import com.lordeTia.service.mirror.replication.phase.PhaseExecution;
import com.lordeTia.service.mirror.replication.phase.PhaseName;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.replication.phase.StepExecution;
import com.lordeTia.util.jackson.ObjectMapperFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;

public class ActivityDto {

    @JsonIgnore
    private static final ObjectMapper jsonMapper = ObjectMapperFactory.getObjectMapper(builder -> builder.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));

    private final List<PhaseExecutionDto> phases;
    private final Map<String, Object> variables;

    public ActivityDto(List<PhaseExecutionDto> phases, Map<String, Object> variables) {
        this.phases = phases;
        this.variables = variables;
    }

    public List<PhaseExecutionDto> getPhases() {
        return phases;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    /**
     * Serializes through the public getters. Any Jackson failure is rethrown wrapped in a
     * LordeTiaException.
     */
    public String toJson() {
        try {
            return jsonMapper.writeValueAsString(this);
        } catch (JacksonException e) {
            throw new LordeTiaException("Failed to serialize JSON with the activity state.", e);
        }
    }

    public static ActivityDto fromActivity(Activity activity) {
        // Lists are presized to the phase and step counts and filled in source order, so positions
        // in the DTO match those in the Activity.
        List<PhaseExecutionDto> phaseDtos = new ArrayList<>(activity.getPhases().size());

        for (PhaseExecution phase : activity.getPhases()) {
            List<StepExecutionDto> stepDtos = new ArrayList<>(phase.getSteps().size());

            for (StepExecution step : phase.getSteps()) {
                // Arguments follow the constructor order: identity and timing first, then result,
                // then error details, then messages. Several parameters share the types String and
                // Object[], so swapping two of them still compiles.
                stepDtos.add(new StepExecutionDto(step.getName(), step.getStatus(), step.getStartedAt(), step.getFinishedAt(), step.getLineNumber(),
                        step.getResultKey(), step.getResultArgs(),
                        step.getErrorCode(), step.getErrorMessageKey(), step.getErrorMessageKeyArgs(), step.getErrorMessage(), step.getErrorStackTrace(),
                        step.getMessages()));
            }

            // The phase name taken from getPhaseName is exposed in JSON as the name property
            // through PhaseExecutionDto.getName.
            phaseDtos.add(new PhaseExecutionDto(phase.getPhaseName(), stepDtos, phase.getResultKey(), phase.getResultArgs()));
        }

        return new ActivityDto(phaseDtos, activity.getVariables());
    }

    /**
     * One phase: its name, its ordered step DTOs, and its result message key with arguments.
     */
    public static class PhaseExecutionDto {

        private final List<StepExecutionDto> steps;
        private final String resultKey;
        private final Object[] resultArgs;
        private final PhaseName name;

        public PhaseExecutionDto(PhaseName name, List<StepExecutionDto> steps, String resultKey, Object[] resultArgs) {
            this.name = name;
            this.steps = steps;
            this.resultKey = resultKey;
            this.resultArgs = resultArgs;
        }

        public List<StepExecutionDto> getSteps() {
            return steps;
        }

        public String getResultKey() {
            return resultKey;
        }

        public Object[] getResultArgs() {
            return resultArgs;
        }

        public PhaseName getName() {
            return name;
        }
    }

    /**
     * One step's state. lineNumber is a primitive int, so it is always written, while the
     * reference fields such as errorMessage, errorCode or finishedAt may be null.
     */
    public static class StepExecutionDto {

        private final String resultKey;

        private final Object[] resultArgs;
        private final ErrorCode errorCode;
        private final String errorMessageKey;
        private final Object[] errorMessageKeyArgs;
        private final String errorMessage;
        private final String errorStackTrace;
        private final String name;
        private final List<Message> messages;
        private final Status status;
        private final Instant startedAt;
        private final Instant finishedAt;
        private final int lineNumber;

        /**
         * Parameter order differs from the field declaration order; it matches the argument order
         * used in fromActivity.
         */
        public StepExecutionDto(String name, Status status, Instant startedAt, Instant finishedAt, int lineNumber,
                                String resultKey, Object[] resultArgs,
                                ErrorCode errorCode, String errorMessageKey, Object[] errorMessageKeyArgs, String errorMessage, String errorStackTrace,
                                final List<Message> messages) {
            this.name = name;
            this.status = status;
            this.startedAt = startedAt;
            this.finishedAt = finishedAt;
            this.lineNumber = lineNumber;

            this.resultKey = resultKey;
            this.resultArgs = resultArgs;

            this.errorCode = errorCode;
            this.errorMessageKey = errorMessageKey;
            this.errorMessageKeyArgs = errorMessageKeyArgs;
            this.errorMessage = errorMessage;
            this.errorStackTrace = errorStackTrace;
            this.messages = messages;
        }

        public String getResultKey() {
            return resultKey;
        }

        public Object[] getResultArgs() {
            return resultArgs;
        }

        public ErrorCode getErrorCode() {
            return errorCode;
        }

        public String getErrorMessageKey() {
            return errorMessageKey;
        }

        public Object[] getErrorMessageKeyArgs() {
            return errorMessageKeyArgs;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getErrorStackTrace() {
            return errorStackTrace;
        }

        public String getName() {
            return name;
        }

        public List<Message> getMessages() {
            return messages;
        }

        public Status getStatus() {
            return status;
        }

        public Instant getStartedAt() {
            return startedAt;
        }

        public Instant getFinishedAt() {
            return finishedAt;
        }

        public int getLineNumber() {
            return lineNumber;
        }
    }
}
