/*
 * Keeps the job's phase message for the running delete step current, refreshing it when
 * replication starts and after every key batch, and then persisting it against the activity log.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import org.springframework.stereotype.Component;

@Component
public class RunningAuditDeletePhaseMessageDeleteStrategyCallback<C extends ReplicationContext>
        extends NoopReplicationCallback<C> {

    @Override
    public void beforeReplication(final C ctx) {
        logActivity(ctx);
    }

    @Override
    public void afterKeysLoaded(final Range<String> range, final Keys keys,
                                final int batchNumber, final C ctx) {
        logActivity(ctx);
    }

    public void logActivity(final ReplicationContext ctx) {
        final MirrorJobData jobData = ctx.getJobData();
        final DeleteType deleteType = jobData.getMirrorJobSync().getDeleteType();
        final Long totalToDelete = jobData.getActivityLog().getTotalToDelete();
        // A total of null or -1 counts as unknown, so with 40 deleted the message shows 40/100 for
        // a total of 100 but just 40 for -1.
        final boolean hasTotalToDelete = totalToDelete != null && totalToDelete != -1L;

        // The message key ends with the delete type's name, so each delete type has its own key.
        jobData.getPhaseManager().setStepAndPhaseResultKey(
                "running.withDetails" + deleteType.name(),
                jobData.getMirrorJobCounts().getDeletedCount() +
                        (hasTotalToDelete ? ("/" + totalToDelete) : ""),
                0,
                DynamicValue.currentWorkerThreadCount(),
                DynamicValue.auditDeleteStrategyArchivingPluginSupportEnabled(
                        jobData.getDataArchivingSupport().getArchiveSettings()
                )
        );
        // Runs after each refresh, passing the job's activity log and activity state ids.
        jobData.getPhaseManager().persistIfChanged(
                jobData.getActivityLogId(),
                jobData.getActivityStateId()
        );
    }
}
