/*
 * Extends ReplicationContext with a records-requested flag, an AlgorithmConfig, and two pieces of
 * shared mutable state: a batch-id counter and a map of last sys ids keyed by key range. Three
 * shorter constructors chain, directly or through each other, into the sixteen-argument one. On
 * the way they fill in defaults: records requested, AlgorithmConfig.DEFAULT when no config is
 * given, and a null SysIdRangeSupport when none is given. The full constructor turns the
 * RequestRecords enum into a boolean once. The accessors for the send-get-keys settings read the
 * config on every call.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.SncTable;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.impl.get_keys_get_records.AlgorithmConfig;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSupport;
import com.lordeTia.service.mirror.resume.SingleReplicationResumeState;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GetKeysGetRecordsReplicationContext extends ReplicationContext {

    /**
     * True only when the full constructor received RequestRecords.YES.
     */
    private final boolean requestRecords;
    /**
     * Starts at zero, so the first id handed out by generatedRecordsBatchId is 1. AtomicInteger
     * keeps the ids unique when several threads ask at once.
     */
    private final AtomicInteger recordsBatchCount = new AtomicInteger();
    /**
     * ConcurrentHashMap allows reads and writes from several threads without extra locking, but it
     * rejects null keys and values. getLastSysIds returns this very instance, so every caller
     * shares and changes the same map.
     */
    private final Map<Range<String>, LastSysIds> lastSysIds = new ConcurrentHashMap<>();
    /**
     * Read on every call of the two send-get-keys accessors, so it must be non-null for those
     * calls. The shorter constructors either substitute AlgorithmConfig.DEFAULT or pass on
     * whatever the caller gave.
     */
    private final AlgorithmConfig algorithmConfig;

    public enum RequestRecords {
        YES, NO
    }

    public GetKeysGetRecordsReplicationContext(
        MirrorJobData jobData,
        SncTable sncTable,
        int getRecordsBatchSize,
        int getKeysBatchSize,
        KeyBasedDataProviderService dataProviderService,
        SncEncodedQuery encodedQuery,
        boolean checkUpdated,
        ReplicationSourceAndTarget sourceAndTarget,
        Long replicationId,
        SingleReplicationResumeState singleReplicationResumeState,
        SyncRunInterruptionChecker interruptionChecker,
        HasDataToReplicate hasDataToReplicate,
        ReferenceFieldType referenceFieldType,
        RequestRecords requestRecords,
        AlgorithmConfig algorithmConfig,
        SysIdRangeSupport sysIdRangeSupport) {
        // The get-keys batch size fills two consecutive parent parameters. The activity-log mutex
        // and the future manager are taken from jobData rather than passed in separately.
        super(
            jobData,
            sncTable,
            getRecordsBatchSize,
            getKeysBatchSize,
            getKeysBatchSize,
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
            jobData.getFutureManager(),
            sysIdRangeSupport
        );
        // Any value other than YES, including null, becomes false.
        this.requestRecords = requestRecords == RequestRecords.YES;
        this.algorithmConfig = algorithmConfig;
    }

    public GetKeysGetRecordsReplicationContext(
        MirrorJobData jobData,
        SncTable sncTable,
        int getRecordsBatchSize,
        int getKeysBatchSize,
        KeyBasedDataProviderService dataProviderService,
        SncEncodedQuery encodedQuery,
        boolean checkUpdated,
        ReplicationSourceAndTarget sourceAndTarget,
        Long replicationId,
        SingleReplicationResumeState singleReplicationResumeState,
        SyncRunInterruptionChecker interruptionChecker,
        HasDataToReplicate hasDataToReplicate,
        ReferenceFieldType referenceFieldType,
        RequestRecords requestRecords,
        SysIdRangeSupport sysIdRangeSupport) {
        // Defaults the algorithm config to AlgorithmConfig.DEFAULT and keeps the caller's records
        // flag and range support.
        this(
            jobData,
            sncTable,
            getRecordsBatchSize,
            getKeysBatchSize,
            dataProviderService,
            encodedQuery,
            checkUpdated,
            sourceAndTarget,
            replicationId,
            singleReplicationResumeState,
            interruptionChecker,
            hasDataToReplicate,
            referenceFieldType,
            requestRecords,
            AlgorithmConfig.DEFAULT,
            sysIdRangeSupport
        );
    }

    public GetKeysGetRecordsReplicationContext(
        MirrorJobData jobData,
        SncTable sncTable,
        int getRecordsBatchSize,
        int getKeysBatchSize,
        KeyBasedDataProviderService dataProviderService,
        SncEncodedQuery encodedQuery,
        boolean checkUpdated,
        ReplicationSourceAndTarget sourceAndTarget,
        Long replicationId,
        SingleReplicationResumeState singleReplicationResumeState,
        SyncRunInterruptionChecker interruptionChecker,
        HasDataToReplicate hasDataToReplicate,
        ReferenceFieldType referenceFieldType) {
        // With fifteen arguments this resolves to the constructor that takes RequestRecords and
        // SysIdRangeSupport. Records are therefore requested, the config becomes
        // AlgorithmConfig.DEFAULT and range support is null.
        this(
            jobData,
            sncTable,
            getRecordsBatchSize,
            getKeysBatchSize,
            dataProviderService,
            encodedQuery,
            checkUpdated,
            sourceAndTarget,
            replicationId,
            singleReplicationResumeState,
            interruptionChecker,
            hasDataToReplicate,
            referenceFieldType,
            RequestRecords.YES,
            null
        );
    }

    public GetKeysGetRecordsReplicationContext(
        MirrorJobData jobData,
        SncTable sncTable,
        int getRecordsBatchSize,
        int getKeysBatchSize,
        KeyBasedDataProviderService dataProviderService,
        SncEncodedQuery encodedQuery,
        boolean checkUpdated,
        ReplicationSourceAndTarget sourceAndTarget,
        Long replicationId,
        SingleReplicationResumeState singleReplicationResumeState,
        SyncRunInterruptionChecker interruptionChecker,
        HasDataToReplicate hasDataToReplicate,
        ReferenceFieldType referenceFieldType,
        AlgorithmConfig algorithmConfig) {
        // Goes straight to the full constructor with records requested and a null
        // SysIdRangeSupport, using the caller's config as given.
        this(
            jobData,
            sncTable,
            getRecordsBatchSize,
            getKeysBatchSize,
            dataProviderService,
            encodedQuery,
            checkUpdated,
            sourceAndTarget,
            replicationId,
            singleReplicationResumeState,
            interruptionChecker,
            hasDataToReplicate,
            referenceFieldType,
            RequestRecords.YES,
            algorithmConfig,
            null
        );
    }

    public boolean isRecordsRequestsEnabled() {
        return requestRecords;
    }

    public boolean isSendGetKeysAfterAllGetRecordsDownloaded() {
        return algorithmConfig.sendGetKeysAfterAllGetRecordsDownloaded();
    }

    /**
     * Returns 0 whenever the feature is off, whatever parallelism the config holds. For example, a
     * config with the feature disabled and parallelism 4 yields 0, while the same config with the
     * feature enabled yields 4.
     */
    public int getSendGetKeysAfterAllGetRecordsDownloadedParallelism() {
        return algorithmConfig.sendGetKeysAfterAllGetRecordsDownloaded()
            ? algorithmConfig.sendGetKeysAfterAllGetRecordsDownloadedParallelism()
            : 0;
    }

    /**
     * @return 1,2,3...
     */
    public int generatedRecordsBatchId() {
        // incrementAndGet returns the new value, so successive calls on one context give 1, 2, 3
        // with no id repeated, even across threads. The count is never reset.
        return recordsBatchCount.incrementAndGet();
    }

    public Map<Range<String>, LastSysIds> getLastSysIds() {
        return lastSysIds;
    }
}
