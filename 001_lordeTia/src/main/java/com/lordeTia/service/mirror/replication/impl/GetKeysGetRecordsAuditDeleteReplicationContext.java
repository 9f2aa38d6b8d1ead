/*
 * A keys-and-records replication context that carries one extra value, the mirror columns to
 * persist, alongside everything its superclass holds. The constructor hands every other argument
 * to the superclass and stores the extra one, which callers read back through the getter.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.SncTable;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.impl.get_keys_get_records.AlgorithmConfig;
import com.lordeTia.service.mirror.resume.SingleReplicationResumeState;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.requests.SncEncodedQuery;

public class GetKeysGetRecordsAuditDeleteReplicationContext extends GetKeysGetRecordsReplicationContext {

    /**
     * Set only in the constructor and never checked for null. It is not passed to the superclass,
     * so the getter is the only way to reach it.
     */
    private final MirrorColumns mirrorColumnsToPersist;

    public GetKeysGetRecordsAuditDeleteReplicationContext(MirrorJobData jobData, SncTable sncTable,
                                                 int getRecordsBatchSize, int getKeysBatchSize,
                                                 KeyBasedDataProviderService dataProviderService, SncEncodedQuery encodedQuery,
                                                 boolean checkUpdated, ReplicationSourceAndTarget sourceAndTarget,
                                                 Long replicationId, SingleReplicationResumeState singleReplicationResumeState,
                                                 SyncRunInterruptionChecker interruptionChecker,
                                                 ReplicationContext.HasDataToReplicate hasDataToReplicate,
                                                 ReferenceFieldType referenceFieldType,
                                                 MirrorColumns mirrorColumnsToPersist,
                                                 AlgorithmConfig algorithmConfig) {
        // The superclass gets every argument except mirrorColumnsToPersist, so any change to the
        // superclass constructor needs a matching change here.
        super(jobData, sncTable, getRecordsBatchSize, getKeysBatchSize, dataProviderService, encodedQuery,
                checkUpdated, sourceAndTarget, replicationId, singleReplicationResumeState, interruptionChecker,
                hasDataToReplicate, referenceFieldType, algorithmConfig);
        this.mirrorColumnsToPersist = mirrorColumnsToPersist;
    }

    /**
     * Returns the stored reference itself.
     */
    public MirrorColumns getMirrorColumnsToPersist() {
        return mirrorColumnsToPersist;
    }
}
