/*
 * Writes dry run results as a finalizing step. The task runs for every sync and decides inside
 * execute: it marks itself IGNORED when the dry run is inactive, and NOT_EXECUTED_YET with
 * "none.default" when the job failed. Otherwise dryRunPublisher persists the results, and the step
 * result key carries a dynamic URL of the dry run result. getName supplies the "Dry run:" label.
 */
package com.lordeTia.service.mirror.tasks.finalization;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.mirror.tasks.metrics.DurationTrackingSupport;
import com.lordeTia.service.mirror.tasks.snippets.dryRun.DryRunPublisher;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DryRunFilePersistingTask extends BaseMirrorTask implements DurationTrackingSupport {

    @Autowired
    private DryRunPublisher dryRunPublisher;

    @Override
    public void execute(MirrorJobData jobData) {
        // The dry run check comes first, so a failed job without an active dry run ends as IGNORED
        // rather than NOT_EXECUTED_YET.
        if (!jobData.getMirrorJobDryRun().isActive()) {
            jobData.getPhaseManager().setStepFinalStatus(Status.IGNORED);
            return;
        }
        if (jobData.status().isFailed()) {
            jobData.getPhaseManager().setStepFinalStatus(Status.NOT_EXECUTED_YET);
            jobData.getPhaseManager().setStepAndFinalPhaseResultKey("none.default");
            return;
        }

        // The result key is set only after persisting returns; if persistResults throws, the step
        // gets no success key.
        dryRunPublisher.persistResults(jobData);
        jobData.getPhaseManager().setStepResultKey("success.filePersisted", DynamicValue.urlOfDryRunResult());
    }

    @Override
    public boolean shouldBeExecuted(
            SnowEntityDefinitionType type,
            MirrorTask.IsDiffSync isDiffSync,
            DatabaseType mirrorDbType,
            SyncStart syncStart,
            Long mirrorDbId
    ) {
        // Always true, because all filtering happens inside execute.
        return true;
    }

    @Override
    public String getName() {
        return "Dry run:";
    }
}
