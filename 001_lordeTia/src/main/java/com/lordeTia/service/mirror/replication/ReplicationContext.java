/*
 * Holds the per-replication state that replication steps pass along. This covers fixed settings
 * (batch sizes, query, since date, update check), collaborators (data provider, interruption
 * checker, log mutex, future manager) and mutable shared state (event queue, per-range response
 * sizes, request counter, floating-range context, range record count). On construction it loads
 * the last successful sys_ids per range from captured resume state, so getInitialLastSysIds(range)
 * resumes there and otherwise falls back to a default. The event queue and response-size map are
 * concurrent and the request counter is atomic, while sysIdRangeRecordsCount is a plain field.
 */
package com.lordeTia.service.mirror.replication;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.KeysTable;
import com.lordeTia.service.mirror.job.SncTable;
import com.lordeTia.service.mirror.replication.async.PerActivityLogMutex;
import com.lordeTia.service.mirror.replication.async.futures.FutureManager;
import com.lordeTia.service.mirror.replication.impl.floating_range.FloatingRangeContext;
import com.lordeTia.service.mirror.replication.impl.split.SingleRangeSysIdRangeSupport;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSupport;
import com.lordeTia.service.mirror.resume.ResumeSplitCtx;
import com.lordeTia.service.mirror.resume.SingleReplicationResumeState;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.util.Assert;

/**
 * Context that is carried around between the individual replication steps.
 */
public class ReplicationContext {

    /**
     * Queue for the emitted events.
     */
    private final Queue<ReplicationEvent> events = new ConcurrentLinkedQueue<>();

    /**
     * Identifies the particular replication.
     */
    private final ReplicationId replicationId;

    /**
     * True only when constructed with HasDataToReplicate.YES; both NO and null give false.
     */
    private final boolean hasDataToReplicate;

    /**
     * Last successful sys_ids per range, taken from the captured resume state so that a resumed
     * replication can start where it ended last time.
     */
    private final Map<Range<String>, LastSysIds> initialLastSysIds = new LinkedHashMap<>();

    /**
     * Used if the initialLastSysIds do not contain the range.
     * Sized by the sys columns of the keys table, or 1 if there are none.
     */
    private final LastSysIds defaultInitialLastSysIds;

    /**
     * Batch size for fetching records.
     */
    private final int getRecordsBatchSize;

    /**
     * Batch size for fetching keys.
     */
    private final int getKeysBatchSize;

    /**
     * Batch size for the split.
     */
    private final int splitBatchSize;

    private final ReferenceFieldType referenceFieldType;

    /**
     * Encoded query of the replication; handed out as a copy.
     */
    private final SncEncodedQuery encodedQuery;

    /**
     * Since date taken from the source and target.
     */
    private final Date since;

    /**
     * Stored as given and handed to steps through getDataProviderService.
     */
    private final KeyBasedDataProviderService dataProviderService;

    private final MirrorJobData jobData;

    /**
     * Never null after construction, because a null argument is replaced by a
     * SingleRangeSysIdRangeSupport.
     */
    private final SysIdRangeSupport sysIdRangeSupport;

    /**
     * Created once per context, and the getter returns this same instance, so all steps share its
     * state.
     */
    private final FloatingRangeContext floatingRangeCtx = new FloatingRangeContext();

    /**
     * Response sizes per range.
     */
    private final Map<Range<String>, Integer> responseSize = new ConcurrentHashMap<>();

    /**
     * Records count of the sys_id range; set while the replication runs.
     */
    private Long sysIdRangeRecordsCount;

    /**
     * Read through isCheckUpdated; set only by the constructor.
     */
    private final boolean checkUpdated;

    /**
     * The table being synchronized.
     */
    private final SncTable sncTable;

    /**
     * Besides being exposed, this supplies the keys table for the default last sys_ids and for
     * getKeysTable, as well as the since date.
     */
    private final ReplicationSourceAndTarget sourceAndTarget;

    /**
     * Resume state; its captured split contexts provide the initial last sys_ids.
     */
    private final SingleReplicationResumeState resumeStateObject;

    /**
     * Checks whether the sync run was interrupted.
     */
    private final SyncRunInterruptionChecker interruptionChecker;

    /**
     * Starts at zero, so the first generateRequestId call returns 1.
     */
    private final AtomicInteger requestCounter = new AtomicInteger();

    private final PerActivityLogMutex perActivityLogMutex;

    /**
     * Not checked for null, unlike perActivityLogMutex.
     */
    private final FutureManager futureManager;

    /**
     * Passes a null SysIdRangeSupport, so the context falls back to single-range support.
     */
    public ReplicationContext(MirrorJobData jobData,
                              SncTable sncTable,
                              int getRecordsBatchSize,
                              int getKeysBatchSize,
                              int splitBatchSize,
                              KeyBasedDataProviderService dataProviderService,
                              SncEncodedQuery encodedQuery,
                              boolean checkUpdated, ReplicationSourceAndTarget sourceAndTarget,
                              Long replicationId, SingleReplicationResumeState resumeStateObject,
                              SyncRunInterruptionChecker interruptionChecker, HasDataToReplicate hasDataToReplicate,
                              ReferenceFieldType referenceFieldType,
                              PerActivityLogMutex perActivityLogMutex,
                              FutureManager futureManager) {
        this(jobData, sncTable, getRecordsBatchSize, getKeysBatchSize, splitBatchSize, dataProviderService,
                encodedQuery, checkUpdated, sourceAndTarget, replicationId, resumeStateObject, interruptionChecker,
                hasDataToReplicate, referenceFieldType, perActivityLogMutex, futureManager, null);
    }


    public ReplicationContext(MirrorJobData jobData,
                              SncTable sncTable,
                              int getRecordsBatchSize,
                              int getKeysBatchSize,
                              int splitBatchSize,
                              KeyBasedDataProviderService dataProviderService,
                              SncEncodedQuery encodedQuery,
                              boolean checkUpdated, ReplicationSourceAndTarget sourceAndTarget,
                              Long replicationId, SingleReplicationResumeState resumeStateObject,
                              SyncRunInterruptionChecker interruptionChecker, HasDataToReplicate hasDataToReplicate,
                              ReferenceFieldType referenceFieldType,
                              PerActivityLogMutex perActivityLogMutex,
                              FutureManager futureManager,
                              SysIdRangeSupport sysIdRangeSupport) {
        // Both checks throw IllegalArgumentException before any field is set; resumeStateObject
        // and sourceAndTarget must also be non-null, since both are dereferenced below.
        Assert.notNull(replicationId, "ReplicationId cannot be null.");
        Assert.notNull(perActivityLogMutex, "PerActivityLogMutex cannot be null.");
        this.replicationId = new ReplicationId(replicationId);
        this.sourceAndTarget = sourceAndTarget;
        this.sncTable = sncTable;
        this.perActivityLogMutex = perActivityLogMutex;
        // Only captured state seeds the map, and split contexts with null last sys_ids are
        // skipped, so their ranges get the default.
        if (resumeStateObject.getResumeSplitContexts().isStateCaptured()) {
            for (ResumeSplitCtx splitCtx : resumeStateObject.getResumeSplitContexts().getSplitContexts()) {
                if (splitCtx.getLastSuccessfulSysIds() != null) {
                    // If two split contexts share a range, the later value replaces the earlier
                    // one while the range keeps its first insertion position.
                    this.initialLastSysIds.put(splitCtx.getRange(), splitCtx.getLastSuccessfulSysIds());
                }
            }
        }
        // For example, a keys table with three sys columns yields LastSysIds.create(3); a missing
        // keys table or a null column list yields create(1).
        if (sourceAndTarget.getKeysTable() != null && sourceAndTarget.getKeysTable().getSysColumnsList() != null) {
            this.defaultInitialLastSysIds = LastSysIds.create(sourceAndTarget.getKeysTable().getSysColumnsList().size());
        } else {
            this.defaultInitialLastSysIds = LastSysIds.create(1);
        }
        this.encodedQuery = encodedQuery;
        this.checkUpdated = checkUpdated;
        this.getRecordsBatchSize = getRecordsBatchSize;
        this.getKeysBatchSize = getKeysBatchSize;
        this.splitBatchSize = splitBatchSize;
        this.since = sourceAndTarget.getSince();
        this.dataProviderService = dataProviderService;
        this.jobData = jobData;
        this.referenceFieldType = referenceFieldType;
        this.resumeStateObject = resumeStateObject;
        this.interruptionChecker = interruptionChecker;
        // Collapses the enum to a boolean here, so NO and null read the same.
        this.hasDataToReplicate = hasDataToReplicate == HasDataToReplicate.YES;
        this.futureManager = futureManager;
        // The supplier runs only when the argument is null, so a given support object is kept as
        // is.
        this.sysIdRangeSupport = Objects.requireNonNullElseGet(sysIdRangeSupport, SingleRangeSysIdRangeSupport::new);
    }

    @Deprecated
    public MirrorJobData getJobData() {
        return jobData;
    }

    public KeyBasedDataProviderService getDataProviderService() {
        return dataProviderService;
    }

    public boolean isHasDataToReplicate() {
        return hasDataToReplicate;
    }

    /**
     * Last successful sys_ids captured for the range, or the default ones if none were captured.
     */
    public LastSysIds getInitialLastSysIds(Range<String> range) {
        // Lookup relies on Range equality (same endpoints and bound types). Every range without
        // captured sys_ids receives the same shared default instance.
        if (this.initialLastSysIds.containsKey(range)) {
            return this.initialLastSysIds.get(range);
        }
        return this.defaultInitialLastSysIds;
    }

    /**
     * Returns a copy of all captured initial last sys_ids.
     */
    public Map<Range<String>, LastSysIds> getInitialLastSysIds() {
        // The map is copied so callers cannot change it, but the LastSysIds values are the same
        // references.
        return new LinkedHashMap<>(this.initialLastSysIds);
    }

    public int getGetRecordsBatchSize() {
        return getRecordsBatchSize;
    }

    public int getGetKeysBatchSize() {
        return getKeysBatchSize;
    }

    public int splitContextBatchSize() {
        return splitBatchSize;
    }

    /**
     * Returns a copy of the encoded query.
     */
    public SncEncodedQuery getEncodedQuery() {
        return encodedQuery.getCopy();
    }

    public Date getSince() {
        return since;
    }


    public SysIdRangeSupport getSysIdRangeSupport() {
        return sysIdRangeSupport;
    }

    public Long getSysIdRangeRecordsCount() {
        return sysIdRangeRecordsCount;
    }

    /**
     * Plain field with no synchronization; it stays null until a step sets it.
     */
    public void setSysIdRangeRecordsCount(Long sysIdRangeRecordsCount) {
        this.sysIdRangeRecordsCount = sysIdRangeRecordsCount;
    }

    public ReferenceFieldType getReferenceFieldType() {
        return referenceFieldType;
    }

    public FloatingRangeContext getFloatingRangeCtx() {
        return floatingRangeCtx;
    }

    /**
     * Returns the live concurrent map rather than a copy, so steps record sizes in it directly.
     */
    public Map<Range<String>, Integer> getResponseSize() {
        return responseSize;
    }

    public boolean isCheckUpdated() {
        return checkUpdated;
    }

    public ReplicationSourceAndTarget getSourceAndTarget() {
        return sourceAndTarget;
    }

    /**
     * Keys table of the source.
     */
    public KeysTable getKeysTable() {
        return sourceAndTarget.getKeysTable();
    }

    public SingleReplicationResumeState getResumeStateObject() {
        return resumeStateObject;
    }

    public ReplicationId getReplicationId() {
        return replicationId;
    }

    /**
     * Appends to an unbounded concurrent FIFO queue; events are polled in the order they were
     * emitted.
     */
    public void emitEvent(ReplicationEvent event) {
        this.events.add(event);
    }

    /**
     * Returns null when no event is queued.
     */
    public ReplicationEvent pollEvent() {
        return this.events.poll();
    }

    /**
     * Under concurrent emitting or polling the answer can change right after it is returned.
     */
    public boolean hasEvent() {
        return !this.events.isEmpty();
    }

    public SncTable getSncTable() {
        return sncTable;
    }

    public SyncRunInterruptionChecker getInterruptionChecker() {
        return interruptionChecker;
    }

    /**
     * The atomic increment gives each concurrent caller a distinct, increasing id.
     */
    public int generateRequestId() {
        return requestCounter.incrementAndGet();
    }

    /**
     * Returns the most recently generated id, or 0 if none has been generated.
     */
    public int getCurrentRequestId() {
        return requestCounter.get();
    }

    public PerActivityLogMutex getPerActivityLogMutex() {
        return perActivityLogMutex;
    }

    public FutureManager getFutureManager() {
        return futureManager;
    }

    public enum HasDataToReplicate {
        YES,
        NO;

        /**
         * Maps true to YES and false to NO, for callers that hold a plain boolean.
         */
        public static HasDataToReplicate fromBoolean(boolean bool) {
            return bool ? YES : NO;
        }
    }
}
