/*
 * Runs the fast difference delete for one job. It refuses to start unless the job's Count Records
 * option is on. Otherwise it builds a fresh FastDiffReplicationContext from the job data, chains
 * up to three callbacks into a DelegatingReplicationCallback, and passes both to the step-by-step
 * replication bean qualified "fastDeleteReplication". wrapDeleteExecution logs the delete type and
 * sets the task logger prefix around that work. It clears the prefix in a finally block and then
 * asks the interruption checker to raise anything it recorded. The deleted count is reported as
 * zero, and the strategy supports only DeleteType.FAST_DIFF.
 */
package com.lordeTia.service.mirror.tasks.deletingStrategies;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.DeletedCount;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.impl.StepByStepReplication;
import com.lordeTia.service.mirror.replication.impl.callbacks.DelegatingReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.callbacks.diff.FastDiffKeysDownloadedReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.callbacks.diff.RunningPhaseMessageDeleteStrategy;
import com.lordeTia.service.mirror.replication.impl.fast_delete.FastDeleteReplication;
import com.lordeTia.service.mirror.replication.impl.fast_delete.FastDiffReplicationContext;
import com.lordeTia.service.mirror.resume.SingleReplicationResumeState;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Fast Diff Deleting.
 */
@Component
public class FastDiffDeletingStrategy extends AbstractDeletingStrategy {

    /**
     * Injected from the property serviceNow.number.of.keys and passed into each
     * FastDiffReplicationContext this strategy builds.
     */
    @Value("${serviceNow.number.of.keys}")
    @SuppressWarnings("SpringElInspection")
    protected int keyBatchSize;

    /**
     * Added to the callback chain on every run, after the optional intermediate-file callback.
     */
    @Autowired
    @Qualifier("fastDiffDeletingReplicationCallback")
    private ReplicationCallback<FastDiffReplicationContext> fastDiffDeletingCallback;

    /**
     * Added only when the job deletes via intermediary files, and then it is the first callback in
     * the chain.
     */
    @Autowired
    @Qualifier("intermediateFileProcessorReplicationCallback")
    private ReplicationCallback<FastDiffReplicationContext> intermediateFileProcessorReplicationCallback;

    @Autowired
    private SyncRunInterruptionChecker interruptionChecker;

    /**
     * Does the actual replication; its type parameters tie it to FastDeleteReplication.Response
     * and to the context built in executeDelete.
     */
    @Autowired
    @Qualifier("fastDeleteReplication")
    private StepByStepReplication<FastDeleteReplication.Response, FastDiffReplicationContext> stepByStepReplication;

    @Override
    public void executeDelete(MirrorJobData jobData, SourceAndTarget sourceAndTarget) {
        // All work runs inside wrapDeleteExecution, so even the configuration check below is
        // logged with the fast diff prefix.
        wrapDeleteExecution(jobData, () -> {
            // Checked before any context or callback is created, so a misconfigured job fails
            // without starting replication.
            if (!jobData.getOptions().getCountRecords()) {
                throw new LordeTiaException(
                        ErrorCode.SYNC_MISCONFIGURATION_FAST_DIFF_COUNT_RECORDS_DISABLED,
                        "Count Records option is disabled. That means, the synchronization is not allowed to"
                                + " count records in ServiceNow. However, Fast Difference Delete Strategy requires"
                                + " the Count Records option to be enabled."
                );
            }

            // A new SingleReplicationResumeState is created per call, so each delete run starts
            // with its own resume state. The delete query comes from the job's encoded query.
            FastDiffReplicationContext replicationCtx = new FastDiffReplicationContext(
                    jobData,
                    jobData.getSncTable(),
                    0,
                    keyBatchSize,
                    getDataProvider(jobData),
                    jobData.getEncodedQuery().getDeleteQuery(),
                    false,
                    new ReplicationSourceAndTarget(sourceAndTarget),
                    jobData.getActivityLog().getEntityId(),
                    new SingleReplicationResumeState(),
                    interruptionChecker,
                    jobData.getFutureManager()
            );
            DelegatingReplicationCallback<FastDiffReplicationContext> callback =
                    new DelegatingReplicationCallback<>(interruptionChecker);
            // The callback order is fixed: the intermediate-file callback if the job uses one,
            // then the fast diff delete callback, then the keys-downloaded callback with the
            // running-phase message strategy.
            if (jobData.usesDeleteViaIntermediaryFiles()) {
                callback.add(intermediateFileProcessorReplicationCallback);
            }
            callback.add(fastDiffDeletingCallback);
            callback.add(
                    new FastDiffKeysDownloadedReplicationCallback(new RunningPhaseMessageDeleteStrategy())
            );

            stepByStepReplication.replicate(replicationCtx, callback);
        });
    }

    private void wrapDeleteExecution(MirrorJobData jobData, Runnable callback) {
        // The delete type is logged before the prefix is set, so this line carries no prefix.
        taskLogger.logDeletingType(jobData.getMirrorJobSync().getDeleteType(), getClass());
        taskLogger.setPrefix("Fast Diff. Delete: ");
        // The finally block resets the prefix even when the run throws, so later log lines from
        // other tasks are not labelled as fast diff output.
        try {
            callback.run();
        } finally {
            taskLogger.setPrefix("");
        }
        // Reached only when the run returned normally; an exception from the run skips this check
        // and propagates unchanged.
        interruptionChecker.check(); // to throw exception if any
    }

    @Override
    public DeletedCount getDeletedCount(MirrorJobData jobData, SourceAndTarget sourceAndTarget) {
        // Always zero for this strategy, whatever the job or target.
        return DeletedCount.ZERO;
    }

    @Override
    public boolean supports(Object type) {
        return type == DeleteType.FAST_DIFF;
    }
}
