/*
 * Maps a row of the synchronizationView table to one JPA entity that combines a synchronization's
 * settings, its scheduling and running state, and the figures from its last run. Instants such as
 * the next start or running-since are stored as epoch-millisecond Long columns, and paired Date
 * accessors convert them in both directions, with null mapping to null. Three named queries fetch
 * views by a list of ids, list the views whose last log failed, and test whether the view owning a
 * given log is running. Tags, the last log, extra schedulers, mirror targets and the table object
 * are reached through JPA associations, and tags and the last log load eagerly.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.domain.CommonEntity;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Ids come from a table generator: the SEQUENCE_TABLE_GENERATOR row keyed SYNCHRONIZATION_VIEW
 * hands out blocks of 10, so one read of that row covers ten inserts.
 */
@Entity( name = "synchronizationView" )
@Table( name = "synchronizationView" )
@TableGenerator( name = "sequenceGenerator_synchronizationView", table = "SEQUENCE_TABLE_GENERATOR",
                 pkColumnName = "SEQ_TABLE_NAME", pkColumnValue = "SYNCHRONIZATION_VIEW",
                 valueColumnName = "SEQ_NEXT_VALUE", initialValue = 1, allocationSize = 10 )
@NamedQueries( value = {
                @NamedQuery( name = SynchronizationViewEntity.FIND_BY_IDS,
                             query = "SELECT v FROM synchronizationView v WHERE v.id IN (:ids)" ),
                @NamedQuery( name = SynchronizationViewEntity.FIND_LATEST_FAILS,
                             query = "SELECT v FROM synchronizationView v WHERE v.lastLog.status = com.lordeTia.domain.activity.ActivityLogStatus.FAILED ORDER BY v.lastLog.endDate DESC" ),
                @NamedQuery( name = SynchronizationViewEntity.IS_RUNNING_BY_LOG_ID,
                             query = "SELECT true FROM synchronizationView v WHERE v.lastLog.id = :logId AND v.running" )
} )
public class SynchronizationViewEntity
    extends CommonEntity {

    // FIND_BY_IDS binds a collection to :ids and returns every view whose id is in it, in no
    // declared order.
    public static final String FIND_BY_IDS = "SynchronizationViewEntity.findByIds";
    // FIND_LATEST_FAILS navigates v.lastLog, which JPQL treats as an inner join, so a view with a
    // null lastLog never appears; rows come out newest end date first.
    public static final String FIND_LATEST_FAILS = "SynchronizationViewEntity.findLatestFails";
    // IS_RUNNING_BY_LOG_ID yields the literal true once per view whose lastLog has that id and
    // whose running flag is set; an empty result means no running view owns the log. The key
    // string ends in logRunning, not in the constant's own name.
    public static final String IS_RUNNING_BY_LOG_ID = "SynchronizationViewEntity.logRunning";

    // Filled by the table generator on persist. Because @Id sits on a field, mapping is
    // field-based, so the unannotated fields below are persisted as basic columns under their own
    // names.
    @Id
    @Column( name = "id" )
    @GeneratedValue( strategy = GenerationType.TABLE, generator = "sequenceGenerator_synchronizationView" )
    private Long    id;
    private String  name;
    // Loaded together with the view through the synchronization_tag join table, whose
    // synchronization_id and tag_id columns hold the two keys.
    @ManyToMany( fetch = FetchType.EAGER )
    @JoinTable( name = "synchronization_tag",
                joinColumns = @JoinColumn( name = "synchronization_id" ),
                inverseJoinColumns = @JoinColumn( name = "tag_id" ) )
    private Set< TagEntity > tags;
    private boolean manual;
    private boolean waiting;
    // Read by the IS_RUNNING_BY_LOG_ID query and by isLogInitialized.
    private boolean running;
    // Epoch milliseconds, or null when unset; getRunningSince wraps it in a Date.
    private Long    runningSinceLong;
    // Next planned start as epoch milliseconds. A Date built from 1500 ms is stored here as 1500,
    // and getNextStart turns it back into a Date.
    @Column
    private Long    nextStartLong;
    @Column
    private Long    nextIncrementalStartLong;
    @Column
    private Long    nextFullStartLong;
    private boolean enabled;
    // Loaded eagerly. Cascade PERSIST means that persisting this view with a new, unsaved log
    // persists that log too; merge and remove do not cascade.
    @ManyToOne( fetch = FetchType.EAGER, cascade = { CascadeType.PERSIST } )
    private ActivityLogEntity lastLog;
    private Long              lastDuration;
    private String            mirrorTableName;
    // Stored by constant name in column deletetype, so renaming a DeleteType constant leaves
    // stored names that no longer match any constant.
    @Enumerated( value = EnumType.STRING )
    @Column( name = "deletetype" )
    private DeleteType deleteType;
    private boolean includeInheritedColumns;
    @Enumerated( value = EnumType.STRING )
    private AutoSchemaUpdate autoSchemaUpdate;
    // settings
    private Date   created;
    private String createdBy;
    private Date   updated;
    private String updatedBy;
    // last log
    private Date              lastStartDate;
    @Enumerated( value = EnumType.STRING )
    private ActivityLogStatus lastStatus;
    // New instances start at 0 rather than null, but the boxed type still lets a setter or a
    // loaded row put null here.
    private Integer           lastInsertedCount = 0;
    private Integer           lastUpdatedCount  = 0;
    private Integer           lastDeletedCount  = 0;
    private Long              lastTotal;
    @Enumerated(value = EnumType.STRING)
    private ReferenceFieldType referenceFieldType;
    // snow table definition
    private String snowtableType;
    private String snowtableUserquery;
    // scheduling definitions
    @Enumerated( value = EnumType.STRING )
    private SchedulerDefinitionType incSchedulerDefinitionType;

    // Stored as the constant's position, not its name, so inserting or reordering
    // SchedulerPriority constants changes what rows already saved mean.
    @Enumerated( value = EnumType.ORDINAL )
    private SchedulerPriority schedulerPriority;

    // Owned through the sync_id foreign key on the scheduler table rather than through a join
    // table. No cascade is declared, so each SchedulerEntity has to be persisted by itself. The
    // list starts empty, but the setter can replace it with any list, including null.
    @OneToMany
    @JoinColumn( name = "sync_id" )
    private List< SchedulerEntity > additionalSchedulers = new ArrayList<>();

    // mirrorDb and mirrorFs both point at MirrorDbEntity rows, through the separate columns
    // mirror_db_id and mirror_fs_id.
    @OneToOne
    @JoinColumn( name = "mirror_db_id" )
    private MirrorDbEntity mirrorDb;

    @OneToOne
    @JoinColumn( name = "mirror_fs_id" )
    private MirrorDbEntity mirrorFs;

    // Ordinal as well, so the order of the Workflow constants is part of the stored data.
    @Enumerated( value = EnumType.ORDINAL )
    private Workflow workflow;

    @OneToOne
    @JoinColumn( name = "snowTable_id" )
    private SnowObjectEntity snowObject;

    public SynchronizationViewEntity() {}

    @Override
    public Long getId() {
        return id;
    }

    public void setEntityId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set< TagEntity > getTags() {
        return tags;
    }

    public void setTags(Set< TagEntity > tags) {
        this.tags = tags;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Transient
    public Date getNextStart() {
        // Builds a fresh Date from the stored millis on every call, so changing the returned Date
        // leaves the entity untouched; gives null when no start is stored.
        if (nextStartLong != null) {
            return new Date(nextStartLong);
        }
        return null;
    }

    @Transient
    public Date getRunningSince() {
        // Same conversion as getNextStart, applied to runningSinceLong.
        if (runningSinceLong != null) {
            return new Date(runningSinceLong);
        }
        return null;
    }

    @Transient
    public Date getNextIncrementalStart() {
        // Same conversion as getNextStart, applied to nextIncrementalStartLong.
        if (nextIncrementalStartLong != null) {
            return new Date(nextIncrementalStartLong);
        }
        return null;
    }

    @Transient
    public Date getNextFullStart() {
        // Same conversion as getNextStart, applied to nextFullStartLong.
        if (nextFullStartLong != null) {
            return new Date(nextFullStartLong);
        }
        return null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ActivityLogEntity getLastLog() {
        return lastLog;
    }

    public void setLastLog(ActivityLogEntity lastLog) {
        this.lastLog = lastLog;
    }

    public Long getLastDuration() {
        return lastDuration;
    }

    public void setLastDuration(Long lastDuration) {
        this.lastDuration = lastDuration;
    }

    public Long getNextStartLong() {
        return nextStartLong;
    }

    public void setNextStartLong(Long nextStartLong) {
        this.nextStartLong = nextStartLong;
    }

    @Transient
    public void setNextStart(Date nexStartDate) {
        // Inverse of getNextStart: stores the date's getTime(), so a Date of 1500 ms becomes
        // 1500L; a null date clears the column.
        if (nexStartDate != null) {
            this.nextStartLong = nexStartDate.getTime();
        } else {
            this.nextStartLong = null;
        }
    }

    public Long getNextIncrementalStartLong() {
        return nextIncrementalStartLong;
    }

    public void setNextIncrementalStartLong(Long nextIncrementalStartLong) {
        this.nextIncrementalStartLong = nextIncrementalStartLong;
    }

    @Transient
    public void setNextIncrementalStart(Date nexStartDate) {
        // Same conversion as setNextStart, writing nextIncrementalStartLong.
        if (nexStartDate != null) {
            this.nextIncrementalStartLong = nexStartDate.getTime();
        } else {
            this.nextIncrementalStartLong = null;
        }
    }

    public Long getNextFullStartLong() {
        return nextFullStartLong;
    }

    public void setNextFullStartLong(Long nextFullStartLong) {
        this.nextFullStartLong = nextFullStartLong;
    }

    @Transient
    public void setNextFullStart(Date nexStartDate) {
        // Same conversion as setNextStart, writing nextFullStartLong.
        if (nexStartDate != null) {
            this.nextFullStartLong = nexStartDate.getTime();
        } else {
            this.nextFullStartLong = null;
        }
    }

    public String getMirrorTableName() {
        return mirrorTableName;
    }

    public void setMirrorTableName(String mirrorTableName) {
        this.mirrorTableName = mirrorTableName;
    }

    public DeleteType getDeleteType() {
        return deleteType;
    }

    public void setDeleteType(DeleteType deleteType) {
        this.deleteType = deleteType;
    }

    public String getSnowtableType() {
        return snowtableType;
    }

    public void setSnowtableType(String snowtableType) {
        this.snowtableType = snowtableType;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public Date getLastStartDate() {
        return lastStartDate;
    }

    public void setLastStartDate(Date lastStartDate) {
        this.lastStartDate = lastStartDate;
    }

    public ActivityLogStatus getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(ActivityLogStatus lastStatus) {
        this.lastStatus = lastStatus;
    }

    public Integer getLastInsertedCount() {
        return lastInsertedCount;
    }

    public void setLastInsertedCount(Integer lastInsertedCount) {
        this.lastInsertedCount = lastInsertedCount;
    }

    public Integer getLastUpdatedCount() {
        return lastUpdatedCount;
    }

    public void setLastUpdatedCount(Integer lastUpdatedCount) {
        this.lastUpdatedCount = lastUpdatedCount;
    }

    public Integer getLastDeletedCount() {
        return lastDeletedCount;
    }

    public void setLastDeletedCount(Integer lastDeletedCount) {
        this.lastDeletedCount = lastDeletedCount;
    }

    public Long getLastTotal() {
        return lastTotal;
    }

    public void setLastTotal(Long lastTotal) {
        this.lastTotal = lastTotal;
    }

    public ReferenceFieldType getReferenceFieldType() {
        return referenceFieldType;
    }

    public void setReferenceFieldType(ReferenceFieldType referenceFieldType) {
        this.referenceFieldType = referenceFieldType;
    }

    public boolean isIncludeInheritedColumns() {
        return includeInheritedColumns;
    }

    public void setIncludeInheritedColumns(boolean includeInheritedColumns) {
        this.includeInheritedColumns = includeInheritedColumns;
    }

    public AutoSchemaUpdate getAutoSchemaUpdate() {
        return autoSchemaUpdate;
    }

    public void setAutoSchemaUpdate(AutoSchemaUpdate autoSchemaUpdate) {
        this.autoSchemaUpdate = autoSchemaUpdate;
    }

    public String getSnowtableUserquery() {
        return snowtableUserquery;
    }

    public void setSnowtableUserquery(String snowtableUserquery) {
        this.snowtableUserquery = snowtableUserquery;
    }

    public SchedulerDefinitionType getIncSchedulerDefinitionType() {
        return incSchedulerDefinitionType;
    }

    public void setIncSchedulerDefinitionType(SchedulerDefinitionType incSchedulerDefinitionType) {
        this.incSchedulerDefinitionType = incSchedulerDefinitionType;
    }

    public SchedulerPriority getSchedulerPriority() {
        return schedulerPriority;
    }

    public void setSchedulerPriority(SchedulerPriority schedulerPriority) {
        this.schedulerPriority = schedulerPriority;
    }

    public Long getRunningSinceLong() {
        return runningSinceLong;
    }

    public void setRunningSinceLong(Long runningSinceLong) {
        this.runningSinceLong = runningSinceLong;
    }

    @Transient
    public boolean isLogInitialized() {
        // && binds tighter than ||, so this reads: not running, or lastLog present with its end
        // date still null. A stopped view gives true whatever its log holds, while a running view
        // whose lastLog already has an end date, or has no lastLog, gives false.
        return !isRunning() || lastLog != null && lastLog.getEndDate() == null;
    }

    public List< SchedulerEntity > getAdditionalSchedulers() {
        return additionalSchedulers;
    }

    public void setAdditionalSchedulers(List< SchedulerEntity > additionalSchedulers) {
        this.additionalSchedulers = additionalSchedulers;
    }

    public MirrorDbEntity getMirrorDb() {
        return mirrorDb;
    }

    public void setMirrorDb(MirrorDbEntity mirrorDb) {
        this.mirrorDb = mirrorDb;
    }

    public MirrorDbEntity getMirrorFs() {
        return mirrorFs;
    }

    public void setMirrorFs(MirrorDbEntity mirrorFs) {
        this.mirrorFs = mirrorFs;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }

    public SnowObjectEntity getSnowObject() {
        return snowObject;
    }

    public void setSnowObject(SnowObjectEntity snowObject) {
        this.snowObject = snowObject;
    }

    @Transient
    public Long getMirrorDbId() {
        // Null-safe: returns null when no mirror database is linked, and otherwise that entity's
        // id.
        return mirrorDb != null ? mirrorDb.getId() : null;
    }

    @Transient
    public Long getMirrorFsId() {
        // Same null-safe lookup for the mirrorFs link.
        return mirrorFs != null ? mirrorFs.getId() : null;
    }
}
