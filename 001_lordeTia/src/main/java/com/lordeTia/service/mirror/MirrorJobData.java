/*
 * Holds the state of one mirror job run: the synchronization entity, column lists, activity logs,
 * execution types, resume data and per-run helpers such as mutexes, upsert contexts and a future
 * manager. Fields marked @JsonProperty are written to JSON under short names, and @JsonAlias lets
 * the longer names be read back too; @JsonIgnore fields exist only in memory. Some getters throw
 * LordeTiaException when their value was never set, so setSync, setSncTable,
 * setSourceAndTargetList and setMigrations must run before the matching getters. State read from
 * several threads uses concurrent maps and sets, an AtomicLong, a volatile flag and one
 * synchronized getter.
 */
package com.lordeTia.service.mirror;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Range;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;
import com.lordeTia.mirrordb.MergeConfig;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.UpsertContext;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.features.TableSizeLimit;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingSupport;
import com.lordeTia.service.mirror.attachment.AttachmentDuplicateNameLock;
import com.lordeTia.service.mirror.attachment.PendingAttachmentFileNameRegistry;
import com.lordeTia.service.mirror.dataProvider.attachments.NonEmptyQueryCountingAlgorithm;
import com.lordeTia.service.mirror.job.MasterTableOfIncrementalView;
import com.lordeTia.service.mirror.job.SncTable;
import com.lordeTia.service.mirror.migration.Migrations;
import com.lordeTia.service.mirror.replication.async.PerActivityLogMutex;
import com.lordeTia.service.mirror.replication.async.futures.FutureManager;
import com.lordeTia.service.mirror.replication.phase.PhaseManager;
import com.lordeTia.service.mirror.resume.ReplicationResumeState;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.mirror.tasks.lib.NumberOfRecordsInMirrorTable;
import com.lordeTia.service.scheduler.MirrorJobDryRun;
import com.lordeTia.service.scheduler.MirrorJobQuery;
import com.lordeTia.service.scheduler.MirrorJobSync;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.schemaUpdate.IndexChangesPerTable;
import com.lordeTia.util.jackson.BooleanDeserializer;
import com.lordeTia.util.jackson.BooleanSerializer;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.math.NumberUtils;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * Most members are plain holders. The few with logic are the fail-fast getters, setSync deriving
 * syncInfo, getSinceDate, getUpsertContext, hasDataToReplicate and usesDeleteViaIntermediaryFiles.
 */
public class MirrorJobData {
    @JsonIgnore
    private final MirrorJobInterruption interruption = new MirrorJobInterruption();
    @JsonIgnore
    private final MirrorJobSync mirrorJobSync = new MirrorJobSync();
    @JsonProperty("eq")
    @JsonAlias("encodedQuery")
    private final MirrorJobQuery encodedQuery = new MirrorJobQuery();
    @JsonProperty("dr")
    @JsonAlias("dryRun")
    private final MirrorJobDryRun mirrorJobDryRun = new MirrorJobDryRun();
    /**
     * Receives this during field initialization, so any field declared below is still at its
     * default value while the MirrorJobCounts constructor runs.
     */
    @JsonIgnore
    private final MirrorJobCounts mirrorJobCounts = new MirrorJobCounts(this);
    @JsonProperty("o")
    @JsonAlias("options")
    private final MirrorJobOptions mirrorJobOptions = new MirrorJobOptions();
    /**
     * Exposed through getPerformance and setPerformance; stays null until setPerformance is
     * called.
     */
    @JsonIgnore
    private MirrorJobPerformance mirrorJobPerformance;
    @JsonIgnore
    private SyncStart syncStart;
    /**
     * The from date is wrapped. The field is null only until setSynchronizeFromDate first runs,
     * because the setter wraps any argument, null included.
     */
    @JsonProperty("from")
    @JsonAlias({"latestDateCovered","synchronizeFromDate"})
    private SynchronizeFromDate synchronizeFromDate = null;
    /**
     * The getter is synchronized on this object, but the setter is a plain write.
     */
    @JsonProperty("mon")
    @JsonAlias("maxSysUpdatedOn")
    private Date maxSysUpdatedOn;
    @JsonProperty("mona")
    @JsonAlias("maxSysUpdatedOnFromAggregate")
    private Date maxSysUpdatedOnFromAggregate;
    /**
     * Setting this through setSync also rebuilds syncInfo, so the two stay consistent.
     */
    @JsonIgnore
    private SynchronizationEntity sync;

    /**
     * Has no setter of its own; setSync derives it from the synchronization's id, mirror table
     * name and snow object type, or clears it to null.
     */
    @JsonIgnore
    private CloudDataFileNaming.SyncInfo syncInfo;
    @JsonIgnore
    private MirrorColumns mirrorColumns;
    @JsonIgnore
    private MirrorColumns mirrorColumnsToSync;
    @JsonIgnore
    private ActivityLogEntity activityLog;
    @JsonIgnore
    private ActivityLogEntity lastLog;
    @JsonIgnore
    private AbstractSncObject sncObject;
    /**
     * Set only when is part of a table rotation, (shard is part of a group of shard tables being rotated)
     */
    @JsonIgnore
    private TableRotationGroup tableRotationGroup;
    /**
     * Shards to clear.
     */
    @JsonIgnore
    private final Map<String, ShardToClear> shardsToClear = new HashMap<>();
    @JsonIgnore
    private SysColumnsList sysColumnsList;
    /**
     * Flag kept for the run; nothing in this class reads it besides its accessor.
     */
    @JsonIgnore
    private boolean logMaxSysUpdatedOnExceededWarning = false;

    /**
     * Keys to insert during a difference synchronization.
     */
    @JsonIgnore
    private Collection<String> diffSyncKeysToInsert;

    /**
     * Has no annotation itself; the annotated accessor useSyncToTmpTable() makes it the JSON
     * property "ust" with the custom boolean serializers.
     */
    private boolean useSyncToTmpTable = false;

    @JsonIgnore
    private NumberOfRecordsInMirrorTable numberOfRecordsInMirrorTable;

    @JsonIgnore
    private final MirrorJobStatus status = new MirrorJobStatus();

    @JsonIgnore
    private TableSizeLimit tableSizeLimitForCleanAndSync;

    /**
     * Version migrations for a particular source table
     */
    @JsonIgnore
    private Migrations migrations;

    @JsonProperty("das")
    @JsonAlias("dataArchivingSupport")
    private DataArchivingSupport dataArchivingSupport;

    @JsonIgnore
    private ColumnChangesPerTable columnChangesPerTable; // col changes from source to mirror table (if it was set).
    @JsonIgnore
    private IndexChangesPerTable indexChangesPerTable;

    @JsonIgnore
    private boolean aggregatePluginAvailable;

    /**
     * Based on "range"
     */
    @JsonIgnore
    private final Map<Range<String>, UpsertContext> upsertContexts = new ConcurrentHashMap<>();

    @JsonProperty("iet")
    @JsonAlias({"incrementalLoadExecutionType","loadExecutionType"})
    private LoadExecutionType loadExecutionType;

    @JsonProperty("st")
    @JsonAlias({"fullLoadSchedulerExecutionType","executionType"})
    private LoadExecutionType fullLoadExecutionType;

    @JsonIgnore
    private final PhaseManager phaseManager = new PhaseManager();

    @JsonIgnore
    private SourceAndTargetList sourceAndTargetList;

    @JsonIgnore
    private MasterTableOfIncrementalView masterTable;

    @JsonIgnore
    private SncTable sncTable;

    /**
     * Created once and never replaced; its contents travel in JSON under "rrs".
     */
    @JsonProperty("rrs")
    @JsonAlias("replicationResumeState")
    private final ReplicationResumeState replicationResumeState = new ReplicationResumeState();

    /**
     * NON_DEFAULT leaves the property out of the JSON while it is false, so only a resumed job
     * writes "re".
     */
    @JsonSerialize(using = BooleanSerializer.class)
    @JsonDeserialize(using = BooleanDeserializer.class)
    @JsonProperty("re")
    @JsonAlias("resumed")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean resumed = false;

    /**
     * Epoch millis when a resume point was last stored.
     */
    @JsonIgnore
    private final AtomicLong resumeStoredAtEpochMs = new AtomicLong(0);

    /**
     * Independent of shouldRetry; each flag has its own accessor pair and neither setter touches
     * the other.
     */
    @JsonIgnore
    private boolean retryJob = false;

    @JsonIgnore
    private boolean shouldRetry = false;

    @JsonProperty("eqn")
    @JsonAlias("nonEmptyQueryCountingAlgorithm")
    private NonEmptyQueryCountingAlgorithm nonEmptyQueryCountingAlgorithm;

    /**
     * Unlike most collections here, this queue is serialized, under "ak".
     */
    @JsonProperty("ak")
    @JsonAlias("allTableToMirrorKeysCache")
    private Queue<String> allTableToMirrorKeysCache;

    /**
     * Stays null until setPerActivityLogMutex is called; the getter returns it unchecked.
     */
    @JsonIgnore
    private PerActivityLogMutex perActivityLogMutex = null;

    @JsonIgnore
    private AttachmentDuplicateNameLock attachmentDuplicateNameLock = null;

    @JsonIgnore
    private FutureManager futureManager;

    @JsonIgnore
    private DatabaseType mirrorDbType;

    @JsonIgnore
    private ColumnsFromDb columnFromDbs;
    @JsonIgnore
    private UpsertConfig upsertConfig;
    @JsonIgnore
    private MergeConfig mergeConfig;
    /**
     * Missing columns in mirror table compared to source object in service-now.
     */
    @JsonIgnore
    private Set<String> missingColumns = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * volatile, so a change made by one thread is seen by others without locking.
     */
    @JsonIgnore
    private volatile boolean deleteStrategyRunning = false;
    @JsonIgnore
    private Long schedulerId;

    /**
     * Whether an ACL check is required in ServiceNow; empty until resolved.
     */
    @JsonIgnore
    private Optional<Boolean> aclCheckRequiredInServiceNow = Optional.empty();

    @JsonIgnore
    private final PendingAttachmentFileNameRegistry pendingAttachmentFileNameRegistry = new PendingAttachmentFileNameRegistry();

    /**
     * Fails fast with LordeTiaException instead of returning null, so setSncTable must have run
     * first.
     */
    @JsonIgnore
    public SncTable getSncTable() {
        if( sncTable == null ) {
            throw new LordeTiaException("SNC table not initialized.");
        }
        return sncTable;
    }

    public void setSncTable(SncTable sncTable) {
        this.sncTable = sncTable;
    }

    /**
     * Same fail-fast rule as getSncTable; requires setSourceAndTargetList to have run.
     */
    public SourceAndTargetList getSourceAndTargetList() {
        if( sourceAndTargetList == null ) {
            throw new LordeTiaException("Source and target list not initialized.");
        }
        return sourceAndTargetList;
    }

    public void setSourceAndTargetList(SourceAndTargetList sourceAndTargetList) {
        this.sourceAndTargetList = sourceAndTargetList;
    }

    /**
     * Goes through getSync() without a null check, so it throws NullPointerException when sync or
     * its snow object is unset, unlike getSyncId.
     */
    @JsonIgnore
    public SnowEntityDefinitionType getSncObjectType() { return getSync().getSnowObject().getType(); }

    /**
     * Guarded against an unset sync, unlike getSnowObject and getSncObjectType.
     */
    @JsonIgnore
    public Long getSyncId() {
        if( sync == null ) {
            throw new LordeTiaException("Synchronization not initialized.");
        }
        return sync.getEntityId();
    }

    public SynchronizationEntity getSync() {
        return sync;
    }

    /**
     * Non-null input must have a non-null snow object, because the SyncInfo constructor call reads
     * its type. Passing null clears both sync and syncInfo.
     */
    public void setSync(SynchronizationEntity sync) {
        this.sync = sync;
        if (sync != null) {
            this.syncInfo = new CloudDataFileNaming.SyncInfo(sync.getId(), sync.getMirrorTableName(), sync.getSnowObject().getType());
        } else {
            this.syncInfo = null;
        }
    }

    public CloudDataFileNaming.SyncInfo getSyncInfo() {
        return syncInfo;
    }

    /**
     * No null check; throws NullPointerException if setSync has not supplied a synchronization.
     */
    @JsonIgnore
    public SnowObjectEntity getSnowObject() { return sync.getSnowObject(); }

    public MirrorColumns getMirrorColumns() {
        return mirrorColumns;
    }

    public void setMirrorColumns(MirrorColumns mirrorColumns) {
        this.mirrorColumns = mirrorColumns;
    }

    public MirrorColumns getMirrorColumnsToSync() {
        return mirrorColumnsToSync;
    }

    public void setMirrorColumnsToSync(MirrorColumns mirrorColumnsToSync) {
        this.mirrorColumnsToSync = mirrorColumnsToSync;
    }

    public ActivityLogEntity getActivityLog() {
        return activityLog;
    }

    /**
     * Null-safe: returns null while no activity log is set.
     */
    @JsonIgnore
    public Long getActivityLogId() { return activityLog != null ? activityLog.getEntityId() : null; }

    public void setActivityLog(ActivityLogEntity activityLog) {
        this.activityLog = activityLog;
    }

    public void setPerActivityLogMutex(PerActivityLogMutex perActivityLogMutex) {
        this.perActivityLogMutex = perActivityLogMutex;
    }

    public PerActivityLogMutex getPerActivityLogMutex() {
        return perActivityLogMutex;
    }

    public AttachmentDuplicateNameLock getAttachmentDuplicateNameLock() {
        return attachmentDuplicateNameLock;
    }

    public void setAttachmentDuplicateNameLock(AttachmentDuplicateNameLock attachmentDuplicateNameLock) {
        this.attachmentDuplicateNameLock = attachmentDuplicateNameLock;
    }

    /**
     * Returns null only when no date was ever set; otherwise it returns whatever the wrapper
     * holds.
     */
    public Date getSynchronizeFromDate() {
        if (synchronizeFromDate == null) {
            return null;
        }
        return synchronizeFromDate.getDate();
    }

    public void setSynchronizeFromDate(Date synchronizeFromDate) {
        this.synchronizeFromDate = new SynchronizeFromDate( synchronizeFromDate );
    }

    /**
     * Same date as getSynchronizeFromDate, except that a TRUNCATE delete type forces null. For
     * example, with from date D and delete type TRUNCATE the result is null; with any other delete
     * type it is D.
     */
    @JsonIgnore
    public Date getSinceDate() {
        if (synchronizeFromDate == null) {
            return null;
        }
        Date dateFrom = synchronizeFromDate.getDate();
        if (mirrorJobSync.getDeleteType() == DeleteType.TRUNCATE) {
            dateFrom = null;
        }
        return dateFrom;
    }

    public AbstractSncObject getSncObject() {
        return sncObject;
    }

    public void setSncObject(AbstractSncObject sncObject) {
        this.sncObject = sncObject;
    }

    public synchronized Date getMaxSysUpdatedOn() {
        return maxSysUpdatedOn;
    }

    public void setMaxSysUpdatedOn(Date maxSysUpdatedOn) {
        this.maxSysUpdatedOn = maxSysUpdatedOn;
    }

    public Date getMaxSysUpdatedOnFromAggregate() {
        return maxSysUpdatedOnFromAggregate;
    }

    public void setMaxSysUpdatedOnFromAggregate(Date maxSysUpdatedOnFromAggregate) {
        this.maxSysUpdatedOnFromAggregate = maxSysUpdatedOnFromAggregate;
    }

    /**
     * Kept alongside the newer column holders; marked deprecated together with its setter.
     */
    @Deprecated
    public SysColumnsList getSysColumnsList() {
        return sysColumnsList;
    }

    @Deprecated
    public void setSysColumnsList(SysColumnsList sysColumnsList) {
        this.sysColumnsList = sysColumnsList;
    }

    public boolean isLogMaxSysUpdatedOnExceededWarning() { return logMaxSysUpdatedOnExceededWarning; }

    public void setLogMaxSysUpdatedOnExceededWarning(boolean logMaxSysUpdatedOnExceededWarning) {
        this.logMaxSysUpdatedOnExceededWarning = logMaxSysUpdatedOnExceededWarning;
    }

    /**
     * Only the full-load type decides this. A null fullLoadExecutionType gives false.
     */
    @JsonIgnore
    public boolean isDifferenceSync() {
        return fullLoadExecutionType == LoadExecutionType.DIFFERENTIAL_SYNCHRONIZATION;
    }

    /**
     * A null syncStart counts as false rather than failing.
     */
    @JsonIgnore
    public boolean isDisplayValueSync() {
        return syncStart != null && syncStart.isDisplayValueSync();
    }

    /**
     * A null syncStart counts as false, as in isDisplayValueSync.
     */
    @JsonIgnore
    public boolean isConsistencyCheckSync() {
        return syncStart != null && syncStart.isConsistencyCheckSync();
    }

    /**
     * The inverse of the synchronization's archive-workflow flag; throws NullPointerException if
     * sync is unset.
     */
    @JsonIgnore
    public boolean isDiffChecksForDeleted() {
        return !sync.isArchiveWorkflow();
    }

    @JsonProperty("ust")
    @JsonAlias("useSyncToTmpTable")
    @JsonSerialize(using = BooleanSerializer.class)
    @JsonDeserialize(using = BooleanDeserializer.class)
    public boolean useSyncToTmpTable() {
        return useSyncToTmpTable;
    }

    public void setUseSyncToTmpTable(boolean useSyncToTmpTable) {
        this.useSyncToTmpTable = useSyncToTmpTable;
    }

    public Collection<String> getDiffSyncKeysToInsert() {
        return diffSyncKeysToInsert;
    }

    public void setDiffSyncKeysToInsert(Collection<String> diffSyncKeysToInsert) {
        this.diffSyncKeysToInsert = diffSyncKeysToInsert;
    }

    public NumberOfRecordsInMirrorTable getNumberOfRecordsInMirrorTable() {
        return numberOfRecordsInMirrorTable;
    }

    public void setNumberOfRecordsInMirrorTable(NumberOfRecordsInMirrorTable numberOfRecordsInMirrorTable) {
        this.numberOfRecordsInMirrorTable = numberOfRecordsInMirrorTable;
    }

    public TableSizeLimit getTableSizeLimitForCleanAndSync() {
        return tableSizeLimitForCleanAndSync;
    }

    public void setTableSizeLimitForCleanAndSync(TableSizeLimit tableSizeLimitForCleanAndSync) {
        this.tableSizeLimitForCleanAndSync = tableSizeLimitForCleanAndSync;
    }

    /**
     * Throws when migrations were never set. Callers that can run before setup should use
     * isMigrationsInitialized or getMigrationsOptional.
     */
    @JsonIgnore
    public Migrations getMigrations() {
        if( migrations == null ) {
            throw new LordeTiaException("Migrations not initialized.");
        }
        return migrations;
    }

    /**
     * Non-throwing check paired with getMigrations.
     */
    @JsonIgnore
    public boolean isMigrationsInitialized() {
        return migrations != null;
    }

    /**
     * Equivalent to Optional.ofNullable(migrations); returns empty instead of throwing.
     */
    @JsonIgnore
    public Optional<Migrations> getMigrationsOptional() {
        if( migrations == null ) {
            return Optional.empty();
        }
        return Optional.of(migrations);
    }

    public void setMigrations(Migrations migrations) {
        this.migrations = migrations;
    }

    public DataArchivingSupport getDataArchivingSupport() {
        return dataArchivingSupport;
    }

    public void setDataArchivingSupport(DataArchivingSupport dataArchivingSupport) {
        this.dataArchivingSupport = dataArchivingSupport;
    }

    public ColumnChangesPerTable getColumnChangesPerTable() {
        return columnChangesPerTable;
    }

    public void setColumnChangesPerTable(ColumnChangesPerTable columnChangesPerTable) {
        this.columnChangesPerTable = columnChangesPerTable;
    }

    public IndexChangesPerTable getIndexChangesPerTable() {
        return indexChangesPerTable;
    }

    public void setIndexChangesPerTable(IndexChangesPerTable indexChangesPerTable) {
        this.indexChangesPerTable = indexChangesPerTable;
    }

    public ActivityLogEntity getLastLog() {
        return lastLog;
    }

    public void setLastLog(ActivityLogEntity lastLog) {
        this.lastLog = lastLog;
    }

    public boolean isAggregatePluginAvailable() {
        return aggregatePluginAvailable;
    }

    public void setAggregatePluginAvailable(boolean aggregatePluginAvailable) {
        this.aggregatePluginAvailable = aggregatePluginAvailable;
    }

    /**
     * The containsKey check skips building a context when one exists. If two threads pass the
     * check together, both build one, but putIfAbsent stores only the first and get returns that
     * stored instance. skipFailingRecords is read when the context is created, so later option
     * changes do not reach existing contexts. Ranges with equal bounds share one context.
     */
    public UpsertContext getUpsertContext(Range<String> range) {
        if( !upsertContexts.containsKey(range) ) {
            upsertContexts.putIfAbsent(range, new UpsertContext(mirrorJobOptions.getSkipFailingRecords()));
        }
        return upsertContexts.get(range);
    }

    /**
     * Returns the live map, not a copy, so callers see contexts added later and can modify the
     * map.
     */
    @JsonIgnore
    public Map<Range<String>, UpsertContext> getAllUpsertContexts() {
        return upsertContexts;
    }

    public LoadExecutionType getLoadExecutionType() {
        return loadExecutionType;
    }

    public void setLoadExecutionType(LoadExecutionType loadExecutionType) {
        this.loadExecutionType = loadExecutionType;
    }

    public SyncStart getSyncStart() {
        return syncStart;
    }

    public void setSyncStart(SyncStart syncStart) {
        this.syncStart = syncStart;
    }

    @JsonIgnore
    public LoadExecutionType getFullLoadSchedulerExecutionType() {
        return this.getFullLoadExecutionType();
    }

    /**
     * Delegates to setFullLoadExecutionType; both names change the same field.
     */
    public void setFullLoadSchedulerExecutionType(LoadExecutionType executionType) {
        this.setFullLoadExecutionType(executionType);
    }

    public LoadExecutionType getFullLoadExecutionType() {
        return fullLoadExecutionType;
    }

    public void setFullLoadExecutionType(LoadExecutionType fullLoadExecutionType) {
        this.fullLoadExecutionType = fullLoadExecutionType;
    }

    public PhaseManager getPhaseManager() {
        return phaseManager;
    }

    public MirrorJobSync getMirrorJobSync() {
        return mirrorJobSync;
    }

    public MirrorJobQuery getEncodedQuery() {
        return encodedQuery;
    }

    public MirrorJobDryRun getMirrorJobDryRun() {
        return mirrorJobDryRun;
    }

    @Nullable
    public TableRotationGroup getTableRotationGroup() {
        return tableRotationGroup;
    }

    public void setTableRotationGroup(TableRotationGroup tableRotationGroup) {
        this.tableRotationGroup = tableRotationGroup;
    }

    @JsonIgnore
    public MirrorJobOptions getOptions() {
        return mirrorJobOptions;
    }

    /**
     * Returns the live map; callers add and remove shards directly on it.
     */
    public Map<String, ShardToClear> getShardsToClear() {
        return shardsToClear;
    }

    public void setAclCheckRequiredInServiceNow(Optional<Boolean> aclCheckRequiredInServiceNow) {
        this.aclCheckRequiredInServiceNow = aclCheckRequiredInServiceNow;
    }

    public Optional<Boolean> getAclCheckRequiredInServiceNow() {
        return aclCheckRequiredInServiceNow;
    }

    /**
     * One shard table to clear, with the number of rows deleted from it once known (null until
     * set).
     */
    public static final class ShardToClear {
        /**
         * e.g. cmdb_ci_zbx_problem_rt_0001, then number would be 0001
         */
        private final String name;

        private Long deleted;

        public ShardToClear(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         *
         * @return e.g. 0001
         */
        public String getNumber() {
            // Takes the last four characters, e.g. "cmdb_ci_zbx_problem_rt_0001" gives "0001". A
            // name ending in "rt_12" gives "t_12", which is not all digits, so LordeTiaException
            // is thrown. A name shorter than four characters makes substring throw
            // StringIndexOutOfBoundsException first.
            String number = name.substring(name.length() - 4);
            if (!NumberUtils.isDigits(number)) {
                throw new LordeTiaException("Invalid table name. It has to end with digits representing shard number.");
            }
            return number;
        }

        public Long getDeleted() {
            return deleted;
        }

        public void setDeleted(Long deleted) {
            this.deleted = deleted;
        }

        /**
         * Equality and the hash include the mutable deleted count. Two entries for the same shard
         * stop being equal once their counts differ, and the hash changes after setDeleted.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ShardToClear that = (ShardToClear) o;
            return Objects.equals(name, that.name) && Objects.equals(deleted, that.deleted);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, deleted);
        }
    }

    public MirrorJobInterruption getInterruption() {
        return interruption;
    }

    public MirrorJobCounts getMirrorJobCounts() {
        return mirrorJobCounts;
    }

    public ReplicationResumeState getReplicationResumeState() {
        return replicationResumeState;
    }

    public MasterTableOfIncrementalView getMasterTable() {
        return masterTable;
    }

    public void setMasterTable(MasterTableOfIncrementalView masterTable) {
        this.masterTable = masterTable;
    }

    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    public boolean isResumed() {
        return resumed;
    }

    public NonEmptyQueryCountingAlgorithm getNonEmptyQueryCountingAlgorithm() {
        return nonEmptyQueryCountingAlgorithm;
    }

    public void setNonEmptyQueryCountingAlgorithm(NonEmptyQueryCountingAlgorithm nonEmptyQueryCountingAlgorithm) {
        this.nonEmptyQueryCountingAlgorithm = nonEmptyQueryCountingAlgorithm;
    }

    public void setAllTableToMirrorKeysCache(Queue<String> allTableToMirrorKeysCache) {
        this.allTableToMirrorKeysCache = allTableToMirrorKeysCache;
    }

    public Queue<String> getAllTableToMirrorKeysCache() {
        return allTableToMirrorKeysCache;
    }

    /**
     * Treats an unknown total (null or -1) as work to do. For example, 0 gives false, while 5, -1
     * and null all give true. Requires activityLog to be set, otherwise it throws
     * NullPointerException.
     */
    public boolean hasDataToReplicate() { return activityLog.getTotalToUpsert() == null || activityLog.getTotalToUpsert() == -1 || activityLog.getTotalToUpsert() > 0; }

    public void setFutureManager(FutureManager futureManager) {
        this.futureManager = futureManager;
    }

    public FutureManager getFutureManager() {
        return futureManager;
    }

    public DatabaseType getMirrorDbType() {
        return mirrorDbType;
    }

    public void setMirrorDbType(DatabaseType mirrorDbType) {
        this.mirrorDbType = mirrorDbType;
    }

    public MirrorJobStatus status() {
        return status;
    }

    /**
     * Null-safe over both the activity log and its activity state.
     */
    @JsonIgnore
    public Long getActivityStateId() { return activityLog != null && activityLog.getActivityState() != null ? activityLog.getActivityState().getEntityId() : null; }

    /**
     * Null-safe over both the activity log and its resume state.
     */
    @JsonIgnore
    public Long getResumeStateId() { return activityLog != null && activityLog.getResumeState() != null ? activityLog.getResumeState().getEntityId() : null; }

    public ColumnsFromDb getColumnFromDbs() {
        return columnFromDbs;
    }

    public void setColumnFromDbs(ColumnsFromDb columnFromDbs) {
        this.columnFromDbs = columnFromDbs;
    }

    public UpsertConfig getUpsertConfig() {
        return upsertConfig;
    }

    public void setUpsertConfig(UpsertConfig upsertConfig) {
        this.upsertConfig = upsertConfig;
    }

    public MergeConfig getMergeConfig() {
        return mergeConfig;
    }

    public void setMergeConfig(MergeConfig mergeConfig) {
        this.mergeConfig = mergeConfig;
    }

    public Set<String> getMissingColumns() {
        return missingColumns;
    }

    public void setMissingColumns(Set<String> missingColumns) {
        this.missingColumns = missingColumns;
    }

    /**
     * Returns 0 until a resume point has been stored.
     */
    public Long getResumeStoredAtEpochMs() {
        return resumeStoredAtEpochMs.get();
    }

    /**
     * Atomic set, so readers on other threads see the new value without further locking.
     */
    public void setResumeStoredAtEpochMs(Long resumeStoredAtEpoch) {
        this.resumeStoredAtEpochMs.set(resumeStoredAtEpoch);
    }

    @JsonIgnore
    public MirrorJobPerformance getPerformance() {
        return mirrorJobPerformance;
    }

    public void setPerformance(MirrorJobPerformance mirrorJobPerformance) {
        this.mirrorJobPerformance = mirrorJobPerformance;
    }

    public void setDeleteStrategyRunning(boolean deleteStrategyRunning) {
        this.deleteStrategyRunning = deleteStrategyRunning;
    }

    public boolean isDeleteStrategyRunning() {
        return deleteStrategyRunning;
    }

    public Long getSchedulerId() {
        return schedulerId;
    }

    public void setSchedulerId(Long schedulerId) {
        this.schedulerId = schedulerId;
    }

    public PendingAttachmentFileNameRegistry getPendingAttachmentFileNameRegistry() {
        return pendingAttachmentFileNameRegistry;
    }

    /**
     * Requires both a database type that supports deleting via intermediary files and a from date.
     * It reads getSynchronizeFromDate, not getSinceDate, so a TRUNCATE delete type does not change
     * the result.
     */
    public boolean usesDeleteViaIntermediaryFiles() {
        return DatabaseType.supportsDeleteViaIntermediaryFiles(mirrorDbType) &&
            getSynchronizeFromDate() != null;
    }

    public boolean isRetryJob() {
        return retryJob;
    }

    public void setRetryJob( boolean retryJob ) {
        this.retryJob = retryJob;
    }

    /**
     * Read separately from isRetryJob; it is set through setShouldRetry only.
     */
    public boolean shouldRetry() {
        return this.shouldRetry;
    }

    public void setShouldRetry( boolean shouldRetry ) {
        this.shouldRetry = shouldRetry;
    }
}
