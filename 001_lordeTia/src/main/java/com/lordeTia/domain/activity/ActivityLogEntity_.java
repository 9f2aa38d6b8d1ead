/*
 * Static JPA metamodel for ActivityLogEntity, filled by the persistence provider once the
 * persistence unit starts. It offers string constants naming each attribute and each named query,
 * typed SingularAttribute fields for criteria queries, and TypedQueryReference fields that run a
 * named query with its declared result type. Every string, attribute field and query reference
 * here must agree with the entity's mapping, because lookups by name fail once one of them drifts.
 */
package com.lordeTia.domain.activity;

import com.lordeTia.domain.CommonEntity_;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

/**
 * Extends CommonEntity_ to mirror the entity's superclass, so the metamodel types follow the same
 * inheritance as the mappings.
 */
@StaticMetamodel(ActivityLogEntity.class)
public abstract class ActivityLogEntity_ extends CommonEntity_ {

	/**
	 * Attribute names as plain strings, for APIs that take a name, such as Root.get(String). Being
	 * constants, they can be read before the provider starts, but they give no type checking,
	 * unlike the fields below.
	 */
	public static final String ID = "id";
	public static final String SYNCHRONIZATION = "synchronization";
	public static final String TYPE = "type";
	public static final String STARTED_BY = "startedBy";
	public static final String SCHEDULED_START = "scheduledStart";
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";
	public static final String STATUS = "status";
	public static final String MIGRATION_STATUS = "migrationStatus";
	public static final String INSERTED_COUNT = "insertedCount";
	public static final String UPDATED_COUNT = "updatedCount";
	public static final String DELETED_COUNT = "deletedCount";
	public static final String TOTAL_TO_INSERT = "totalToInsert";
	public static final String TOTAL_TO_UPDATE = "totalToUpdate";
	public static final String TOTAL_TO_DELETE = "totalToDelete";
	public static final String TOTAL_TO_DELETE_FROM_ARCHIVE = "totalToDeleteFromArchive";
	public static final String TOTAL_KEYS_FOR_DIFF = "totalKeysForDiff";
	public static final String KEYS_FOR_DIFF_DOWNLOADED = "keysForDiffDownloaded";
	public static final String LATEST_DATE_COVERED = "latestDateCovered";
	public static final String LATEST_DATE_COVERED_FROM_AGGREGATE = "latestDateCoveredFromAggregate";
	public static final String CANCEL_REQUESTED = "cancelRequested";
	public static final String META_DATA_CHANGE = "metaDataChange";
	public static final String BACKUP_TYPE = "backupType";
	public static final String RECORDS_COUNTED = "recordsCounted";
	public static final String RESUME_STATE = "resumeState";
	public static final String ACTIVITY_STATE = "activityState";
	public static final String MIRROR_DB_COUNT = "mirrorDbCount";
	public static final String SERVICE_NOW_COUNT = "serviceNowCount";
	public static final String NEWEST_ENTRY_DATE = "newestEntryDate";
	public static final String SCHEDULER_ID = "schedulerId";

	/**
	 * Named query names as passed to EntityManager.createNamedQuery; each string must equal the
	 * name on its query declaration exactly. This first one starts with ActivityLog rather than
	 * ActivityLogEntity, so it does not follow the prefix the other names share.
	 */
	public static final String QUERY_ACTIVITY_LOG_GET_COUNTS_OF_SYNCHRONIZED_ITEMS_GROUPED_BY_DATE = "ActivityLog.getCountsOfSynchronizedItemsGroupedByDate";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_GET_SYNCHRONIZED_ITEMS_BY_SYN_ID = "ActivityLogEntity.getSynchronizedItemsBySynId";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_FIND_SUCCESSFUL_OR_WARNING_LOGS_BY_SYNC_IDS = "ActivityLogEntity.findSuccessfulOrWarningLogsBySyncIds";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_FIND_LAST_SUCCESSFUL_OR_WARNING_LOGS_FULL_BACKUP_BY_SYNC_ID = "ActivityLogEntity.findLastSuccessfulOrWarningLogsFullBackupBySyncId";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_FIND_FIRST_LOG_NOT_TO_DELETE = "ActivityLogEntity.findFirstLogNotToDelete";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_FIND_SUCCESSFUL_OR_WARNING_LOG_NOT_TO_DELETE = "ActivityLogEntity.findSuccessfulOrWarningLogNotToDelete";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_FIND_SUCCESSFUL_OR_WARNING_OLD_LOG = "ActivityLogEntity.findSuccessfulOrWarningOldLog";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_FIND_LAST_FAILED_LOG = "ActivityLogEntity.findLastFailedLog";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_DELETE_OLDER_LOGS = "ActivityLogEntity.deleteOlderLogs";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_SELECT_OLDER_LOGS = "ActivityLogEntity.selectOlderLogs";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_FIND_BY_IDS = "ActivityLogEntity.findByIds";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_FIND_LOGS_BY_SYN_ID = "ActivityLogEntity.findLogsBySynId";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_GET_COUNT_OF_SYNCHRONIZATION_LOGS = "ActivityLogEntity.getCountOfSynchronizationLogs";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_GET_DURATION_OF_SYNCHRONIZATION = "ActivityLogEntity.getDurationOfSynchronization";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_FIND_RUNNING_SYNCHRONIZATION_LOGS = "ActivityLogEntity.findRunningSynchronizationLogs";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_FIND_FAILED = "ActivityLogEntity.findFailed";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_FIND_ALL_ORDER_BY_END_DATE = "ActivityLogEntity.findAllOrderByEndDate";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_UPDATE_CHANGEABLE_FIELDS = "ActivityLogEntity.updateChangeableFields";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_FIND_LAST_FINISHED_FOR_SYNC = "ActivityLogEntity.findLastFinishedForSync";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_FIND_LAST_LOGS_IDS = "ActivityLogEntity.findLastLogsIds";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_FIND_PREVIOUS_ID = "ActivityLogEntity.findPreviousId";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_FIND_NEXT_ID = "ActivityLogEntity.findNextId";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_DELETE_BY_SYNC_IDS = "ActivityLogEntity.deleteBySyncIds";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_DETACH_FROM_SYNC = "ActivityLogEntity.detachFromSync";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_DELETE_ORPHANED = "ActivityLogEntity.deleteOrphaned";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_DELETE_ORPHANED_WITHIN_ID_BOUNDARY = "ActivityLogEntity.deleteOrphanedWithinIdBoundary";
	public static final String QUERY_ACTIVITY_LOG_ENTITY_DETACH_RESUME_DATA = "ActivityLogEntity.detachResumeData";

	/**
	 * Runtime EntityType for the entity. Like every volatile field here it stays null until the
	 * provider sets it, and volatile makes that write visible to other threads.
	 */
	public static volatile EntityType<ActivityLogEntity> class_;

	/**
	 * Typed attributes: Root.get(id) yields a Path<Long>, so a type mismatch fails to compile,
	 * whereas Root.get(ID) returns a path whose type is only inferred.
	 */
	public static volatile SingularAttribute<ActivityLogEntity, Long> id;

	/**
	 * A single reference typed by SynchronizationEntity rather than a bare key, so criteria code
	 * can join from a log to its synchronization through this field.
	 */
	public static volatile SingularAttribute<ActivityLogEntity, SynchronizationEntity> synchronization;

	public static volatile SingularAttribute<ActivityLogEntity, ActivityType> type;

	public static volatile SingularAttribute<ActivityLogEntity, String> startedBy;

	public static volatile SingularAttribute<ActivityLogEntity, Date> scheduledStart;

	public static volatile SingularAttribute<ActivityLogEntity, Date> startDate;

	public static volatile SingularAttribute<ActivityLogEntity, Date> endDate;

	/**
	 * Typed by the enum, so predicates take enum constants; for example,
	 * root.get(status).in(ActivityLogStatus.getFinished()) matches logs that are SUCCESSFUL,
	 * WARNING or FAILED.
	 */
	public static volatile SingularAttribute<ActivityLogEntity, ActivityLogStatus> status;

	public static volatile SingularAttribute<ActivityLogEntity, MigrationStatus> migrationStatus;

	/**
	 * The progress counters are all Long; the same names back getInsertedCount through
	 * getTotalToDelete in ActivityLogEntityMethods.
	 */
	public static volatile SingularAttribute<ActivityLogEntity, Long> insertedCount;

	public static volatile SingularAttribute<ActivityLogEntity, Long> updatedCount;

	public static volatile SingularAttribute<ActivityLogEntity, Long> deletedCount;

	public static volatile SingularAttribute<ActivityLogEntity, Long> totalToInsert;

	public static volatile SingularAttribute<ActivityLogEntity, Long> totalToUpdate;

	public static volatile SingularAttribute<ActivityLogEntity, Long> totalToDelete;

	/**
	 * Unlike the totals above, this one has no matching getter in ActivityLogEntityMethods.
	 */
	public static volatile SingularAttribute<ActivityLogEntity, Long> totalToDeleteFromArchive;

	/**
	 * Paired with keysForDiffDownloaded; ActivityLogEntityMethods exposes both.
	 */
	public static volatile SingularAttribute<ActivityLogEntity, Long> totalKeysForDiff;

	public static volatile SingularAttribute<ActivityLogEntity, Long> keysForDiffDownloaded;

	public static volatile SingularAttribute<ActivityLogEntity, Date> latestDateCovered;

	public static volatile SingularAttribute<ActivityLogEntity, Boolean> latestDateCoveredFromAggregate;

	/**
	 * A boxed Boolean, like latestDateCoveredFromAggregate and recordsCounted, so the Java type
	 * admits null as well as true and false.
	 */
	public static volatile SingularAttribute<ActivityLogEntity, Boolean> cancelRequested;

	public static volatile SingularAttribute<ActivityLogEntity, MetaDataChange> metaDataChange;

	public static volatile SingularAttribute<ActivityLogEntity, BackupType> backupType;

	public static volatile SingularAttribute<ActivityLogEntity, Boolean> recordsCounted;

	/**
	 * resumeState and activityState each hold a single reference to a DataStorageEntity.
	 */
	public static volatile SingularAttribute<ActivityLogEntity, DataStorageEntity> resumeState;

	public static volatile SingularAttribute<ActivityLogEntity, DataStorageEntity> activityState;

	public static volatile SingularAttribute<ActivityLogEntity, Long> mirrorDbCount;

	public static volatile SingularAttribute<ActivityLogEntity, Long> serviceNowCount;

	public static volatile SingularAttribute<ActivityLogEntity, Date> newestEntryDate;

	/**
	 * A plain Long, not an entity reference like synchronization, so criteria code can compare it
	 * but cannot navigate through it.
	 */
	public static volatile SingularAttribute<ActivityLogEntity, Long> schedulerId;
	/**
	 * Typed references to the named queries. Each field name is the query name with the dot turned
	 * into an underscore and the whole wrapped in underscores, so ActivityLogEntity.findNextId
	 * becomes _ActivityLogEntity_findNextId_. Passing one to EntityManager.createQuery runs that
	 * query with the result type given here. Object[] results, as in this first one, are
	 * projection rows whose element order follows the query's select list.
	 */
	public static volatile TypedQueryReference<Object[]> _ActivityLog_getCountsOfSynchronizedItemsGroupedByDate_;
	public static volatile TypedQueryReference<Object[]> _ActivityLogEntity_getSynchronizedItemsBySynId_;
	public static volatile TypedQueryReference<ActivityLogEntity> _ActivityLogEntity_findSuccessfulOrWarningLogsBySyncIds_;
	public static volatile TypedQueryReference<ActivityLogEntity> _ActivityLogEntity_findLastSuccessfulOrWarningLogsFullBackupBySyncId_;
	public static volatile TypedQueryReference<Object[]> _ActivityLogEntity_findFirstLogNotToDelete_;
	public static volatile TypedQueryReference<Object[]> _ActivityLogEntity_findSuccessfulOrWarningLogNotToDelete_;
	public static volatile TypedQueryReference<Object[]> _ActivityLogEntity_findSuccessfulOrWarningOldLog_;
	public static volatile TypedQueryReference<Object[]> _ActivityLogEntity_findLastFailedLog_;
	/**
	 * Object carries no row type; every entry typed this way is named for a delete, update or
	 * detach operation.
	 */
	public static volatile TypedQueryReference<Object> _ActivityLogEntity_deleteOlderLogs_;
	public static volatile TypedQueryReference<Object[]> _ActivityLogEntity_selectOlderLogs_;
	/**
	 * Entity-typed references return ActivityLogEntity instances rather than projected columns.
	 */
	public static volatile TypedQueryReference<ActivityLogEntity> _ActivityLogEntity_findByIds_;
	public static volatile TypedQueryReference<ActivityLogEntity> _ActivityLogEntity_findLogsBySynId_;
	/**
	 * Long-typed references, here and at findPreviousId and findNextId, yield one scalar per row;
	 * calling getSingleResult on one that matches nothing throws NoResultException.
	 */
	public static volatile TypedQueryReference<Long> _ActivityLogEntity_getCountOfSynchronizationLogs_;
	public static volatile TypedQueryReference<Object[]> _ActivityLogEntity_getDurationOfSynchronization_;
	public static volatile TypedQueryReference<ActivityLogEntity> _ActivityLogEntity_findRunningSynchronizationLogs_;
	public static volatile TypedQueryReference<ActivityLogEntity> _ActivityLogEntity_findFailed_;
	/**
	 * Selects a single Date column, so the results are Date values, not entities.
	 */
	public static volatile TypedQueryReference<Date> _ActivityLogEntity_findAllOrderByEndDate_;
	public static volatile TypedQueryReference<Object> _ActivityLogEntity_updateChangeableFields_;
	public static volatile TypedQueryReference<ActivityLogEntity> _ActivityLogEntity_findLastFinishedForSync_;
	/**
	 * Returns Object[] rows, not Long, so callers index into each row to read the values.
	 */
	public static volatile TypedQueryReference<Object[]> _ActivityLogEntity_findLastLogsIds_;
	public static volatile TypedQueryReference<Long> _ActivityLogEntity_findPreviousId_;
	public static volatile TypedQueryReference<Long> _ActivityLogEntity_findNextId_;
	public static volatile TypedQueryReference<Object> _ActivityLogEntity_deleteBySyncIds_;
	public static volatile TypedQueryReference<Object> _ActivityLogEntity_detachFromSync_;
	public static volatile TypedQueryReference<Object> _ActivityLogEntity_deleteOrphaned_;
	public static volatile TypedQueryReference<Object> _ActivityLogEntity_deleteOrphanedWithinIdBoundary_;
	public static volatile TypedQueryReference<Object> _ActivityLogEntity_detachResumeData_;
}
