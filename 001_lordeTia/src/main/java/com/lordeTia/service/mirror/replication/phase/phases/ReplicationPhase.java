/*
 * A Phase built from a name and a list of steps. Its default none and running keys are the parent
 * Phase's keys passed through KeyNameUtils.createKey together with the job data.
 */
package com.lordeTia.service.mirror.replication.phase.phases;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.phase.KeyNameUtils;
import com.lordeTia.service.mirror.replication.phase.Phase;
import com.lordeTia.service.mirror.replication.phase.PhaseName;
import com.lordeTia.service.mirror.replication.phase.Step;

import java.util.List;

public class ReplicationPhase extends Phase {
    public ReplicationPhase(PhaseName name, List<Step> steps) {
        super(name, steps);
    }

    /**
     * Both overrides call the parent first, so the parent's key is the input that createKey
     * receives.
     */
    @Override
    public String getDefaultNoneKey(MirrorJobData jobData) {
        return KeyNameUtils.createKey(super.getDefaultNoneKey(jobData), jobData);
    }

    @Override
    public String getDefaultRunningKey(MirrorJobData jobData) {
        return KeyNameUtils.createKey(super.getDefaultRunningKey(jobData), jobData);
    }
}
