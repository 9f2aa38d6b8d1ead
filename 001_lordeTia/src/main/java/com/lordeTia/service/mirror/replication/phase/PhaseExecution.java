package com.lordeTia.service.mirror.replication.phase;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordeTia.service.mirror.MirrorJobData;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * Represents a phase in an activity log.
 */
@JsonSerialize(using = PhaseExecutionSerializer.class)
@JsonDeserialize(using = PhaseExecutionDeserializer.class)
public class PhaseExecution {

    /** Phases that are skipped during the consistency check. */
    private static final Set<PhaseName> CONSISTENCY_CHECK_PHASES_TO_SKIP =
            Set.of(PhaseName.COUNT, PhaseName.REPLICATION, PhaseName.DELETE);

    /**
     * A zero-length array has no elements to change, so one instance is shared.
     */
    private static final Object[] EMPTY_ARRAY = new Object[0];

    /** The steps of the phase. */
    private final List<StepExecution> steps;
    /** Result key of the activity log represented by messages constants, but without args. */
    private String resultKey;
    /** Arguments of the result key. */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Object[] resultArgs;
    /** The name of the phase. */
    private final PhaseName name;

    /**
     * Constructor.
     * 
     * @param name The name of the phase.
     * @param steps The steps of the phase.
     */
    @JsonCreator
    public PhaseExecution(@JsonProperty("name") final PhaseName name, @JsonProperty("steps") final List<StepExecution> steps) {
        this.name = name;
        this.steps = steps;
    }

    public List<StepExecution> getSteps() {
        return this.steps;
    }
    
    public String getName() {
        return name.name();
    }

    public PhaseName getPhaseName() {
        return this.name;
    }

    public String getResultKey() {
        return resultKey;
    }

    /**
     * Varargs: calling without args gives an empty array, and an explicit null gives the shared
     * empty array.
     */
    public void setResultKey(final String resultKey, final Object... args) {
        this.resultKey = resultKey;
        if (args == null) {
            this.resultArgs = EMPTY_ARRAY;
        } else {
            // Copied so later changes to the caller's array do not alter the stored arguments.
            this.resultArgs = Arrays.copyOf(args, args.length);
        }
    }

    public Object[] getResultArgs() {
        // Never returns null, so the serializer and message formatting need no null check.
        return resultArgs == null ? EMPTY_ARRAY : resultArgs;
    }

    @Override
    public String toString() {
        return "Phase '" + name.toString().toLowerCase() + "'. Steps: " + steps.size();
    }

    /**
     * Returns true if the phase can be executed.
     *
     * @param jobData Job data.
     * @return True if the phase can be executed.
     */
    public boolean canBeExecuted(final MirrorJobData jobData) {
        // A consistency check skips COUNT, REPLICATION and DELETE; every other sync type runs all
        // phases.
        if (jobData.isConsistencyCheckSync()) {
            return !CONSISTENCY_CHECK_PHASES_TO_SKIP.contains(this.name);

        } else {
            return true;
        }
    }

}
