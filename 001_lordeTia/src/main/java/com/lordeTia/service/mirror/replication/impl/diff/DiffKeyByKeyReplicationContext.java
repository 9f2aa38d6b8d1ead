/*
 * Holds the per-range state of a key-by-key diff replication on top of the get-keys/get-records
 * context. For each sys_id range it keeps a comparator context, an upsert buffer of keys waiting
 * for download, the last sys_id compared successfully and, in dry runs, the sys_ids found updated.
 * The constructor seeds the last compared sys_ids from captured resume state, so a resumed run
 * knows where each range stopped. initRanges must run with the split ranges before the dry-run
 * buffer methods are used, because it creates the per-range mutex and the lists they read.
 */
package com.lordeTia.service.mirror.replication.impl.diff;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.SncTable;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.get_keys_get_records.AlgorithmConfig;
import com.lordeTia.service.mirror.replication.impl.mutex.PerRangeMutex;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSupport;
import com.lordeTia.service.mirror.resume.ResumeSplitCtx;
import com.lordeTia.service.mirror.resume.ResumeSplitCtxs;
import com.lordeTia.service.mirror.resume.SingleReplicationResumeState;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DiffKeyByKeyReplicationContext extends GetKeysGetRecordsReplicationContext {
    /**
     * Filled by addComparatorCtx, which the replication calls for each range right after
     * initRanges.
     */
    private final Map<Range<String>, ComparatorCtx> comparatorContextsMap = new HashMap<>();
    /**
     * Per-range upsert buffers; initRanges keeps a buffer that already exists for a range instead
     * of replacing it.
     */
    private final Map<Range<String>, UpsertBuffer> upsertBuffer = new ConcurrentHashMap<>();
    /**
     * Progress marker per range, where the empty string means nothing was compared yet. It is
     * seeded from resume state in the constructor and updated after each compared batch.
     */
    private final Map<Range<String>, String> lastSuccessfullyComparedSysId = new ConcurrentHashMap<>();
    private final int minKeysToUpsert;
    /**
     * Dry-run sys_ids per range, held in plain LinkedLists and guarded by perRangeMutex rather
     * than by the map.
     */
    private final Map<Range<String>, List<String>> toDryRunUpdateBuffer = new HashMap<>();

    /**
     * Assigned only in initRanges; the dry-run buffer methods dereference it, so they throw
     * NullPointerException if called earlier.
     */
    private PerRangeMutex perRangeMutex;

    /**
     * Convenience constructor that passes RequestRecords.YES.
     */
    public DiffKeyByKeyReplicationContext(MirrorJobData jobData,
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
                                          ReferenceFieldType referenceFieldType,
                                          AlgorithmConfig algorithmConfig,
                                          SysIdRangeSupport sysIdRangeSupport
    ) {
        this(jobData,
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
                referenceFieldType,
                RequestRecords.YES,
                algorithmConfig,
                sysIdRangeSupport);
    }

    public DiffKeyByKeyReplicationContext(MirrorJobData jobData,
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
                                          ReferenceFieldType referenceFieldType,
                                          RequestRecords requestRecords,
                                          AlgorithmConfig algorithmConfig,
                                          SysIdRangeSupport sysIdRangeSupport
    ) {
        // The diff context passes HasDataToReplicate.YES to the base context.
        super(jobData,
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
                ReplicationContext.HasDataToReplicate.YES,
                referenceFieldType,
                requestRecords,
                algorithmConfig,
                sysIdRangeSupport);

        // In a dry run each queued key is released at once (threshold 1). Otherwise keys wait for
        // a full records batch: with getRecordsBatchSize 200, download starts once 200 keys are
        // queued.
        this.minKeysToUpsert = jobData.getMirrorJobDryRun().isActive() ? 1 : getRecordsBatchSize;

        ResumeSplitCtxs resumeSplitContexts = singleReplicationResumeState.getResumeSplitContexts();

        // Progress is restored only when resume state was captured; otherwise initRanges sets each
        // range to the empty string.
        if(resumeSplitContexts.isStateCaptured()){
            for (ResumeSplitCtx splitContext : resumeSplitContexts.getSplitContexts()) {
                // A null last sys_id is stored as the empty string, the same value as a range with
                // no progress.
                String lastSysId = splitContext.getLastSuccessfulSysIds() != null ? splitContext.getLastSuccessfulSysIds().toString() : "";
                lastSuccessfullyComparedSysId.put(splitContext.getRange(), lastSysId);
            }
        }
    }

    /**
     * putIfAbsent and the containsKey checks keep existing entries, so buffers and sys_ids
     * restored from resume state survive. Each call builds a new mutex covering only the given
     * ranges.
     */
    public void initRanges(Collection<Range<String>> ranges){
        perRangeMutex = new PerRangeMutex(ranges);
        ranges.forEach(range -> {
            toDryRunUpdateBuffer.putIfAbsent(range, new LinkedList<>());
            if(!upsertBuffer.containsKey(range)){
                upsertBuffer.put(range, new UpsertBuffer());
            }
            if(!lastSuccessfullyComparedSysId.containsKey(range)){
                lastSuccessfullyComparedSysId.put(range, "");
            }
        });
    }

    /**
     * A second call for the same range replaces the earlier context.
     */
    public void addComparatorCtx(Range<String> range, ComparatorCtx comparatorCtx) {
        comparatorContextsMap.put(range, comparatorCtx);
    }

    /**
     * Returns null for a range that has no registered context.
     */
    public ComparatorCtx getComparatorCtx(Range<String> range) {
        return comparatorContextsMap.get(range);
    }

    public UpsertBuffer getUpsertBuffer(Range<String> range) {
        return upsertBuffer.get(range);
    }

    public int getMinKeysToUpsert() {
        return minKeysToUpsert;
    }

    /**
     * Copies the list under the range's lock, so the caller gets a snapshot it can iterate while
     * other threads add or remove sys_ids.
     */
    public ImmutableList<String> getToDryRunUpdateBuffer(Range<String> range) {
        return perRangeMutex.supply(range, () -> ImmutableList.copyOf(toDryRunUpdateBuffer.get(range)));
    }

    /**
     * Adding and removing use the same per-range lock as the snapshot getter.
     */
    public void addToToDryRunUpdateBuffer(Range<String> range, Collection<String> sysIds) {
        perRangeMutex.run(range, () -> toDryRunUpdateBuffer.get(range).addAll(sysIds));
    }

    /**
     * LinkedList.removeAll drops every occurrence, so a sys_id added by several batches is removed
     * entirely.
     */
    public void removeFromToDryRunUpdateBuffer(Range<String> range, Collection<String> sysIds) {
        perRangeMutex.run(range, () -> toDryRunUpdateBuffer.get(range).removeAll(sysIds));
    }

    /**
     * Registers unknown ranges with the empty string on first read, so the result is never null.
     */
    public String getLastSuccessfullyComparedSysId(Range<String> range){
        lastSuccessfullyComparedSysId.putIfAbsent(range, "");
        return lastSuccessfullyComparedSysId.get(range);
    }

    /**
     * The ConcurrentHashMap rejects a null sys_id with NullPointerException.
     */
    public void setLastSuccessfullyComparedSysId(Range<String> range, String lastSuccessfullyComparedSysId){
        this.lastSuccessfullyComparedSysId.putIfAbsent(range, lastSuccessfullyComparedSysId);
        this.lastSuccessfullyComparedSysId.put(range, lastSuccessfullyComparedSysId);
    }
}
