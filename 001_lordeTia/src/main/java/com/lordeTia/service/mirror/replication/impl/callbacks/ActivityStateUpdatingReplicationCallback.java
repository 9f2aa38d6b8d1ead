/*
 * Keeps the phase result key of the current activity in step with replication and turns missing
 * source columns into a warning. Before replication and after every loaded page, the key is set to
 * running.progress. Each page also adds any columns the source reported missing to the job data.
 * After replication, missing columns mark the current step as finished with a warning and a
 * message listing them, and the key becomes success.default.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.phase.KeyNameUtils;
import com.lordeTia.service.mirror.replication.phase.Message;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ActivityStateUpdatingReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {
    @Override
    public void beforeReplication(C ctx) {
        updateResultKey("running.progress", ctx);
    }

    @Override
    public void afterDataLoadedAsync(Range<String> range, RecordsPage recordsPage, Set<String> sysIdsToLoad, RecordList records, C ctx) {
        updateResultKey("running.progress", ctx);

        // Missing columns are gathered across all pages, so the final warning can list them
        // together.
        if (records.getMissingColumns().isPresent()) {
            ctx.getJobData().getMissingColumns().addAll(records.getMissingColumns().get());
        }
    }

    @Override
    public void afterReplication(C ctx) {
        if (!ctx.getJobData().getMissingColumns().isEmpty()) {
            MirrorJobData jobData = ctx.getJobData();
            // Without a current step execution there is nothing to attach the warning to, so only
            // the result key is updated.
            if (jobData.getPhaseManager().getCurrentStepExecution() != null) {
                // The job-level warning flag is raised only when the option is explicitly true;
                // null counts as false.
                if (jobData.getOptions().getWarnOnMissingColumns() != null && jobData.getOptions().getWarnOnMissingColumns()) {
                    jobData.status().setHasWarning(true);
                }
                jobData.getPhaseManager().withCurrentStepExecution(currentStepExecution -> {
                    // The step gets the warning status whatever the option says.
                    currentStepExecution.setFinalStatus(Status.FINISHED_WARNING);
                    currentStepExecution.setWarningCode(ErrorCode.SERVICE_NOW_MISSING_COLUMNS);
                    currentStepExecution.addMessage(new Message(ErrorCode.SERVICE_NOW_MISSING_COLUMNS, "warnings.SERVICE_NOW_MISSING_COLUMNS", new Object[]{StringUtilsExtension.join(ctx.getJobData().getMissingColumns(), ", ")}));
                });
            }
        }
        updateResultKey("success.default", ctx);
    }

    private void updateResultKey(String resultKey, C ctx) {
        MirrorJobData jobData = ctx.getJobData();
        // The key is built from the given name and the job data and carries dynamic values for
        // counts, the dry-run link, progress and worker threads. It is then made the final phase
        // key and persisted against the activity log and state ids.
        jobData.getPhaseManager().setStepAndFinalPhaseResultKey(
                KeyNameUtils.createKey(resultKey, ctx.getJobData()),
                DynamicValue.logInsertedCount(),
                DynamicValue.logUpdatedCount(),
                DynamicValue.logDeletedCount(),
                DynamicValue.urlOfDryRunResult(),
                DynamicValue.logProgressPercentage(),
                DynamicValue.currentWorkerThreadCount()
        );
        jobData.getPhaseManager().usePhaseFinalResultKey();
        jobData.getPhaseManager().persistIfChanged(jobData.getActivityLogId(), jobData.getActivityStateId());
    }
}
