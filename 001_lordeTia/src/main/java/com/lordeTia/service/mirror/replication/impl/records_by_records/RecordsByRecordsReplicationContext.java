/*
 * Replication context for record-by-record fetching. On top of the shared ReplicationContext it
 * holds the column set to fetch and, for each range, the last sys ids reached. Ranges are keys of
 * a concurrent map whose values are Optionals, so a range can be known while having no ids.
 * getLastSysIds registers such an empty entry, setLastSysId overwrites it, and hasLastSysId
 * reports whether the range has any entry at all. The constructors differ only in where the
 * per-activity log mutex and the sys id range support come from.
 */
package com.lordeTia.service.mirror.replication.impl.records_by_records;

import com.google.common.collect.Range;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.SncTable;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.async.PerActivityLogMutex;
import com.lordeTia.service.mirror.replication.async.futures.FutureManager;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSupport;
import com.lordeTia.service.mirror.resume.SingleReplicationResumeState;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class RecordsByRecordsReplicationContext extends ReplicationContext {

    /**
     * Values are Optionals so a range can be present with no ids, because ConcurrentHashMap
     * rejects null values. A missing key means the range was never read or set.
     */
    private final Map<Range<String>, Optional<LastSysIds>> lastSysIds = new ConcurrentHashMap<>();
    private final MirrorColumns mirrorColumns;

    /**
     * Short form without sys id range support: it passes null for that support to the next
     * constructor, which takes the log mutex from jobData.
     */
    public RecordsByRecordsReplicationContext(MirrorJobData jobData,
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
                                              HasDataToReplicate hasDataToReplicate,
                                              MirrorColumns mirrorColumns,
                                              ReferenceFieldType referenceFieldType,
                                              FutureManager futureManager) {
        this(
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
                futureManager,
                null
        );
    }

    /**
     * Takes the per-activity log mutex from jobData. The last constructor accepts the mutex
     * explicitly.
     */
    public RecordsByRecordsReplicationContext(MirrorJobData jobData,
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
                                              HasDataToReplicate hasDataToReplicate,
                                              MirrorColumns mirrorColumns,
                                              ReferenceFieldType referenceFieldType,
                                              FutureManager futureManager,
                                              SysIdRangeSupport sysIdRangeSupport) {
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
                referenceFieldType,
                jobData.getPerActivityLogMutex(),
                futureManager,
                sysIdRangeSupport
        );
        // A new field must also be set in the last constructor, because the first constructor
        // reaches only this one.
        this.mirrorColumns = mirrorColumns;
    }

    /**
     * Full form: every collaborator is passed in, including the log mutex, so the mutex can differ
     * from the one held by jobData.
     */
    public RecordsByRecordsReplicationContext(MirrorJobData jobData,
                                              SncTable sncTable,
                                              int getRecordsBatchSize,
                                              int getKeysBatchSize,
                                              int splitBatchSize,
                                              KeyBasedDataProviderService dataProviderService,
                                              SncEncodedQuery encodedQuery,
                                              boolean checkUpdated,
                                              ReplicationSourceAndTarget sourceAndTarget,
                                              Long replicationId,
                                              SingleReplicationResumeState resumeStateObject,
                                              SyncRunInterruptionChecker interruptionChecker,
                                              HasDataToReplicate hasDataToReplicate,
                                              MirrorColumns mirrorColumns,
                                              ReferenceFieldType referenceFieldType,
                                              PerActivityLogMutex perActivityLogMutex,
                                              FutureManager futureManager,
                                              SysIdRangeSupport sysIdRangeSupport) {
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
                resumeStateObject,
                interruptionChecker,
                hasDataToReplicate,
                referenceFieldType,
                perActivityLogMutex,
                futureManager,
                sysIdRangeSupport
        );
        // Mirrors the assignment in the constructor above.
        this.mirrorColumns = mirrorColumns;
    }

    /**
     * Returns null both for a range never seen and for one whose ids were set to null. Example:
     * for a fresh range R, the call stores R -> empty and returns null, and afterwards
     * hasLastSysId(R) is true.
     */
    public LastSysIds getLastSysIds(
            Range<String> range) {
        // The pair of calls is not atomic, but in this class keys are never removed and values are
        // never null, so the get below finds an Optional.
        lastSysIds.putIfAbsent(range, Optional.empty());
        return lastSysIds.get(range).orElse(null);
    }

    /**
     * True after any getLastSysIds or setLastSysId call for the range, even when the stored ids
     * are null. It reports that the range was touched, not that ids exist.
     */
    public boolean hasLastSysId(
            Range<String> range) {
        return lastSysIds.containsKey(range);
    }

    /**
     * Replaces any earlier value. A null argument becomes an empty Optional, which getLastSysIds
     * reports as null.
     */
    public void setLastSysId(Range<String> range, LastSysIds lastSysId) {
        lastSysIds.put(range, Optional.ofNullable(lastSysId));
    }

    /**
     * Request building uses this as the columns to fetch, and the archived subclass exposes the
     * same value as its download set.
     */
    public MirrorColumns getMirrorColumns() {
        return mirrorColumns;
    }
}
