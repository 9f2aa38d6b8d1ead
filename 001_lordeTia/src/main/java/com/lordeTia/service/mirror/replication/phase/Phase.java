package com.lordeTia.service.mirror.replication.phase;

import com.lordeTia.service.mirror.MirrorJobData;

import java.util.List;

/**
 * A phase consists of several steps.
 */
public class Phase {

    /** The name of the phase. */
    private final PhaseName name;

    /** List of steps of this phase to execute. */
    private final List<Step> steps;

    /**
     * Constructor.
     * 
     * @param name
     *            The name of the phase.
     * @param steps
     *            The steps of the phase.
     */
    public Phase(final PhaseName name, final List<Step> steps) {
        this.name = name;
        this.steps = steps;
    }
    
    public PhaseName getName() {
        return name;
    }
    
    public List<Step> getSteps() {
        return steps;
    }
    
    /**
     * jobData is unused here; overriding methods can use it to vary the key per job.
     */
    public String getDefaultNoneKey(final MirrorJobData jobData) {
        return "none.default";
    }
    
    public String getDefaultRunningKey(final MirrorJobData jobData) {
        return "running.default";
    }
    
    @Override
    public String toString() {
        // The name is lowercased only for this message.
        return "Phase '" + name.toString().toLowerCase() + "'. Steps: " + steps.size();
    }
    
}
