/*
 * Replication context that keeps two column sets apart: the columns to fetch from the source, held
 * by the parent context, and a separate set of columns to persist. Every other setting goes
 * unchanged to the parent constructor. The two getters expose the pair so a caller can download
 * one set of columns and store another.
 */
package com.lordeTia.service.mirror.replication.impl.records_by_records;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.SncTable;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.async.futures.FutureManager;
import com.lordeTia.service.mirror.resume.SingleReplicationResumeState;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.requests.SncEncodedQuery;

public class RecordsByRecordsArchivedReplicationContext extends RecordsByRecordsReplicationContext {
    /**
     * Columns to store. They are kept only here and never handed to the parent, so
     * getMirrorColumns still returns the download set.
     */
    private final MirrorColumns mirrorColumnsToPersist;

    public RecordsByRecordsArchivedReplicationContext(
            MirrorJobData jobData,
            SncTable sncTable,
            int getRecordsBatchSize,
            int getKeysBatchSize,
            int splitBatchSize,
            KeyBasedDataProviderService dataProviderService,
            SncEncodedQuery encodedQuery,
            boolean checkUpdated,
            ReplicationSourceAndTarget sourceAndTarget,
            Long replicationId,
            SingleReplicationResumeState singleReplicationResumeState,
            SyncRunInterruptionChecker interruptionChecker,
            ReplicationContext.HasDataToReplicate hasDataToReplicate,
            MirrorColumns mirrorColumns,
            ReferenceFieldType referenceFieldType,
            FutureManager futureManager,
            MirrorColumns mirrorColumnsToPersist) {
        super(
                jobData,
                sncTable,
                getRecordsBatchSize,
                getKeysBatchSize,
                splitBatchSize,
                dataProviderService,
                encodedQuery,
                checkUpdated,
                sourceAndTarget,
                replicationId,
                singleReplicationResumeState,
                interruptionChecker,
                hasDataToReplicate,
                mirrorColumns,
                referenceFieldType,
                futureManager
        );
        // Assigned after super returns, so parent constructor code cannot see this field yet.
        this.mirrorColumnsToPersist = mirrorColumnsToPersist;
    }

    /**
     * Alias for the parent's column set, which is the set
     * RecordsByRecordsReplication.createRecordsRequest passes into the request as the columns to
     * fetch.
     */
    public MirrorColumns getMirrorColumnsToDownload() {
        return getMirrorColumns();
    }

    /**
     * Can differ from the download set. Nothing here checks that it is a subset of that set or
     * that it is non-null.
     */
    public MirrorColumns getMirrorColumnsToPersist() {
        return mirrorColumnsToPersist;
    }

}
