/*
 * Writes the running-phase progress of the job's delete type into the phase manager, then asks it
 * to persist the activity log and state only if something changed.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks.diff;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import java.util.Optional;

public class RunningPhaseMessageDeleteStrategy {

    public void logActivity(ReplicationContext ctx, long processed, Optional<Long> toProcess){

        final MirrorJobData jobData = ctx.getJobData();
        final DeleteType deleteType = jobData.getMirrorJobSync().getDeleteType();

        // The key is "running.withDetails" followed by the delete type name. Progress reads
        // "processed/toProcess", e.g. "40/100", or just the processed count while the total is
        // unknown.
        jobData.getPhaseManager().setStepAndPhaseResultKey(
                "running.withDetails" + deleteType.name(),
                jobData.getMirrorJobCounts().getDeletedCount(),
                toProcess.isPresent() ? processed + "/" + toProcess.get() : processed,
                DynamicValue.currentWorkerThreadCount(),
                null
        );

        jobData.getPhaseManager().persistIfChanged(jobData.getActivityLogId(), jobData.getActivityStateId());
    }

}
