/*
 * Implements the diff delete mode by running a key-by-key diff replication over a diff table. The
 * replication receives a delegating callback holding an optional intermediate-file processor, the
 * diff-deleting callback and a phase-logging callback. Difference syncs pass the preconditions but
 * delete nothing here. The deleted count is a constant zero, and only DeleteType.DIFF is
 * supported.
 */
package com.lordeTia.service.mirror.tasks.deletingStrategies;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.DeletedCount;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.KeysTable;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.callbacks.DelegatingReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.callbacks.DeletingStrategyPhaseLoggingReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.callbacks.diff.RunningPhaseMessageDeleteStrategy;
import com.lordeTia.service.mirror.replication.impl.diff.DiffKeyByKeyReplication;
import com.lordeTia.service.mirror.replication.impl.diff.DiffKeyByKeyReplicationContext;
import com.lordeTia.service.mirror.replication.impl.get_keys_get_records.AlgorithmConfig;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSupport;
import com.lordeTia.service.mirror.resume.SingleReplicationResumeState;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class DiffDeletingStrategy extends AbstractDeletingStrategy {

    /**
     * Keys per request; also the base for the larger sys_id range used for attachment syncs with a
     * user query.
     */
    @Value("${serviceNow.number.of.keys}")
    protected int keyBatchSize;
    @Autowired
    @Qualifier("diffKeyByKeyReplication")
    private DiffKeyByKeyReplication<DiffKeyByKeyReplicationContext> diffReplication;
    @Autowired
    @Qualifier("diffDeletingReplicationCallback")
    private ReplicationCallback<DiffKeyByKeyReplicationContext> diffDeletingCallback;
    @Autowired
    @Qualifier("intermediateFileProcessorReplicationCallback")
    private ReplicationCallback<DiffKeyByKeyReplicationContext> intermediateFileProcessorReplicationCallback;
    @Autowired
    private SyncRunInterruptionChecker interruptionChecker;
    @Autowired
    @Qualifier("tableSizeSysIdRangeWithEncQuerySupport")
    private SysIdRangeSupport sysIdRangeSupport;

    @Override
    public void executeDelete(MirrorJobData jobData, SourceAndTarget sourceAndTarget) {
        // Spring's Assert throws IllegalArgumentException with the given message when the job is
        // neither of the DIFF delete type nor a difference sync, and also when the sync is a
        // full-load view.
        Assert.isTrue(jobData.getMirrorJobSync().getDeleteType() == DeleteType.DIFF || jobData.isDifferenceSync(), "Diff deleting strategy can execute only diff synchronization task.");
        Assert.isTrue(!jobData.getSync().isFullLoadView(), "Full load view not expected.");

        // A difference sync skips the whole delete and goes straight to the interruption check
        // below.
        if (jobData.isDifferenceSync()) {
            //difference sync: nothing to delete here
        } else {
            taskLogger.logDeletingType(jobData.getMirrorJobSync().getDeleteType(), getClass());
            // The prefix marks the log lines written during the diff run and is cleared after
            // replicate returns.
            taskLogger.setPrefix("Diff. Delete: ");
            // Record batch size is 0 and RequestRecords.NO is set, so the context asks for keys
            // without records. The keys table is the diff table, the target stays the
            // synchronization table, and the shard name is passed through.
            DiffKeyByKeyReplicationContext diffReplicationCtx
                    = new DiffKeyByKeyReplicationContext(jobData,
                    jobData.getSncTable(),
                    0,
                    keyBatchSize,
                    getDataProvider(jobData),
                    jobData.getEncodedQuery().getDeleteQuery(),
                    false,
                    new ReplicationSourceAndTarget(sourceAndTarget.getMigration(),
                            sourceAndTarget.getSynchronizationTable(),
                            new KeysTable(sourceAndTarget.getDiffTable()),
                            sourceAndTarget.getSince(),
                            sourceAndTarget.getShardName()
                    ),
                    jobData.getActivityLog().getEntityId(),
                    new SingleReplicationResumeState(),
                    interruptionChecker,
                    jobData.getSync().getReferenceFieldType(),
                    GetKeysGetRecordsReplicationContext.RequestRecords.NO,
                    AlgorithmConfig.DEFAULT,
                    sysIdRangeSupport
            );
            //attachment sync with a user query: use bigger sys_id ranges
            boolean isAttachmentSync = SnowEntityDefinitionType.ANY_ATTACHMENT_TYPE.contains(jobData.getSncObjectType());
            boolean hasQuery = !jobData.getSnowObject().getUserQueryEntity().getUserQuery().isEmpty();
            if (isAttachmentSync && hasQuery) {
                // With keyBatchSize 1000, each sys_id range covers 2000 records; the 2L keeps the
                // product in long arithmetic.
                diffReplicationCtx.setSysIdRangeRecordsCount(2L * keyBatchSize);
            }

            //set callbacks to the delegating callback

            DelegatingReplicationCallback<DiffKeyByKeyReplicationContext> callback = new DelegatingReplicationCallback<>(interruptionChecker);
            // The intermediate-file callback is registered only when deletes go via intermediary
            // files, and then always ahead of the diff-deleting callback.
            if (jobData.usesDeleteViaIntermediaryFiles()) {
                callback.add(intermediateFileProcessorReplicationCallback);
            }
            callback.add(diffDeletingCallback);
            // Phase logging is added last, after the other two callbacks.
            callback.add(new DeletingStrategyPhaseLoggingReplicationCallback<>(new RunningPhaseMessageDeleteStrategy()));

            diffReplication.replicate(diffReplicationCtx, callback);
            taskLogger.setPrefix("");
        }
        // Runs in both branches, so a pending interruption is checked even when nothing was
        // deleted.
        interruptionChecker.check();

    }

    /**
     * Returns zero for diff.
     */
    @Override
    public DeletedCount getDeletedCount(MirrorJobData jobData, SourceAndTarget sourceAndTarget) {
        return DeletedCount.ZERO;
    }

    @Override
    public boolean supports(Object type) {
        // Identity comparison on the enum, so FAST_DIFF and every other mode are rejected.
        return type == DeleteType.DIFF;
    }
}
