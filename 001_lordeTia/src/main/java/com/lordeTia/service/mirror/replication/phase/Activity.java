package com.lordeTia.service.mirror.replication.phase;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.util.jackson.ObjectMapperFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;

/**
 * Contains all the phases and variables that are used during mirroring to transmit data between the steps.
 */
public class Activity {

    private static final Logger logger = LoggerFactory.getLogger(Activity.class);

    /** Name of the variable containing the information about what type of sync is being done now. */
    public static final String VARIABLE_SYNC_TYPE = "sync.type";

    /**
     * Unknown properties are ignored so stored state that has fields this class no longer knows
     * still loads.
     */
    @JsonIgnore
    private static final ObjectMapper jsonMapper =
            ObjectMapperFactory.getObjectMapper(builder -> builder.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));

    /** The phases of the activity. */
    @JsonProperty("p")
    @JsonAlias("phases")
    private List<PhaseExecution> phases;

    /** Variables that are shared between the steps inside the phases. */
    @JsonProperty("v")
    @JsonAlias("variables")
    private Map<String, Object> variables;

    /**
     * Runtime counter only: it is never serialized, so an activity read from JSON starts again at
     * zero.
     */
    @JsonIgnore
    private final AtomicInteger modCount = new AtomicInteger(0);

    /**
     * Constructor.
     *
     * @param phases
     *            The phases of the activity.
     */
    public Activity(final List<PhaseExecution> phases) {
        this.phases = phases;
        // Variables start as an empty mutable map, so steps can put values without a null check.
        this.variables = new HashMap<>();
    }

    /**
     * Constructor without parameters to create the activity from JSON string.
     */
    @JsonCreator
    public Activity() {
        // JSON creation starts from an empty phase list; the list is replaced only if the JSON
        // supplies phases.
        this(new LinkedList<>());
    }

    public List<PhaseExecution> getPhases() {
        return phases;
    }

    public void setPhases(final List<PhaseExecution> phases) {
        this.phases = phases;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(final Map<String, Object> variables) {
        this.variables = variables;
    }

    public String asJson() {
        try {
            // Jackson failures are rethrown as LordeTiaException so callers handle a single
            // exception type.
            return jsonMapper.writeValueAsString(this);

        } catch (JacksonException e) {
            throw new LordeTiaException("Failed to serialize the activity to JSON.", e);
        }
    }

    public static Activity fromJson(final String json) {
        try {
            // Null or blank JSON gives a fresh empty activity rather than a parse error.
            if (json == null || "".equals(json.trim())) {
                return new Activity();

            } else {
                return jsonMapper.readValue(json, Activity.class);
            }

        } catch (JacksonException e) {
            // The raw JSON goes to the log only at debug level, just before the exception is
            // thrown.
            logger.debug("Activity JSON: {}", json);
            throw new LordeTiaException("Failed to deserialize JSON with the activity state.", e);
        }
    }

    /**
     * Fails all steps of the activity that are currently running.
     *
     * @param exception
     *            The thrown exception that caused the activity to fail.
     * @param error
     *            The error context that helps to identify the issue.
     * @return This activity instance.
     */
    public Activity fail(final Exception exception, final com.lordeTia.service.mirror.errors.Error error) {
        // Only RUNNING steps are failed; finished and pending steps keep their status. Returns
        // this so calls can be chained.
        this.phases.forEach((phaseExecution) ->
                phaseExecution.getSteps().forEach((stepExecution) -> {
                    if (stepExecution.getStatus() == Status.RUNNING) {
                        stepExecution.fail(exception, Optional.of(error));
                    }
                }));
        return this;
    }

    @JsonIgnore
    public Optional<ErrorCode> getErrorCode() {
        // The first step with a code wins, in phase order and then step order.
        for (PhaseExecution phase : this.phases) {
            for (StepExecution stepExecution : phase.getSteps()) {
                if (stepExecution.getErrorCode() != null) {
                    return Optional.of(stepExecution.getErrorCode());
                }
            }
        }

        return Optional.empty();
    }

    @JsonIgnore
    public int incrementModCount() {
        // Atomic, so concurrent increments are not lost; returns the new value.
        return this.modCount.incrementAndGet();
    }

    @JsonIgnore
    public int getModCount() {
        return this.modCount.get();
    }

}
