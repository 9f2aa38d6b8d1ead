/*
 * Static metamodel for SynchronizationEntity, adding its attributes on top of the CommonEntity_
 * base. The persistence provider fills the volatile attribute fields at startup, and they give
 * criteria queries typed paths. The kind of each path (singular, list, set or map) follows how the
 * field is held in the entity. The String constants repeat each attribute name and each
 * named-query name for string-based lookups. The TypedQueryReference fields pair every named query
 * with its result type, so callers can run it without a cast.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.domain.CommonEntity_;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.dataViewer.FormElementEntity;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.domain.notification.NotificationEntity;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.snow.rotation.TableRotationGroupEntity;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.MapAttribute;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

/**
 * Binds this class to SynchronizationEntity; each field here must match an entity field in name
 * and Java type to be filled.
 */
@StaticMetamodel(SynchronizationEntity.class)
public abstract class SynchronizationEntity_ extends CommonEntity_ {

	/**
	 * Entity type handle, usable with Metamodel lookups and as the root type passed to
	 * CriteriaQuery.from.
	 */
	public static volatile EntityType<SynchronizationEntity> class_;

	/**
	 * Primary key path, typed Long like the entity id.
	 */
	public static volatile SingularAttribute<SynchronizationEntity, Long> id;
	/**
	 * Incremental and full load each hold at most one SchedulerEntity, while additionalSchedulers
	 * is a java.util.List that can hold any number of them.
	 */
	public static volatile SingularAttribute<SynchronizationEntity, SchedulerEntity> incrementalLoadScheduler;
	public static volatile ListAttribute<SynchronizationEntity, SchedulerEntity> additionalSchedulers;
	public static volatile SingularAttribute<SynchronizationEntity, SchedulerEntity> fullLoadScheduler;
	/**
	 * SchedulerPriority is also the result type of the findSchedulerPriorityById reference further
	 * down.
	 */
	public static volatile SingularAttribute<SynchronizationEntity, SchedulerPriority> schedulerPriority;
	public static volatile SingularAttribute<SynchronizationEntity, Workflow> workflow;
	public static volatile SingularAttribute<SynchronizationEntity, SnowObjectEntity> snowObject;
	/**
	 * notifications is a Set and activityLogs a List, so criteria joins on them yield a SetJoin
	 * and a ListJoin; lastLog further down is a separate singular link to the same
	 * ActivityLogEntity type.
	 */
	public static volatile SetAttribute<SynchronizationEntity, NotificationEntity> notifications;
	public static volatile ListAttribute<SynchronizationEntity, ActivityLogEntity> activityLogs;
	/**
	 * name and mirrorTableName are plain strings, while mirrorTables is a separate list of
	 * MirrorTableEntity.
	 */
	public static volatile SingularAttribute<SynchronizationEntity, String> name;
	public static volatile SingularAttribute<SynchronizationEntity, String> mirrorTableName;
	public static volatile ListAttribute<SynchronizationEntity, MirrorTableEntity> mirrorTables;
	public static volatile SingularAttribute<SynchronizationEntity, TableRotationGroupEntity> rotationGroup;
	/**
	 * Audit columns: created and updated are java.util.Date values, createdBy and updatedBy are
	 * strings.
	 */
	public static volatile SingularAttribute<SynchronizationEntity, Date> created;
	public static volatile SingularAttribute<SynchronizationEntity, String> createdBy;
	public static volatile SingularAttribute<SynchronizationEntity, Date> updated;
	public static volatile SingularAttribute<SynchronizationEntity, String> updatedBy;
	/**
	 * Boolean wrappers, so rows holding null match neither isTrue nor isFalse in a criteria
	 * predicate.
	 */
	public static volatile SingularAttribute<SynchronizationEntity, Boolean> enabled;
	public static volatile SingularAttribute<SynchronizationEntity, Boolean> manual;
	public static volatile SingularAttribute<SynchronizationEntity, DeleteType> deleteType;
	public static volatile SingularAttribute<SynchronizationEntity, Boolean> includeInheritedColumns;
	public static volatile SingularAttribute<SynchronizationEntity, AutoSchemaUpdate> autoSchemaUpdate;
	public static volatile SingularAttribute<SynchronizationEntity, ReferenceFieldType> referenceFieldType;
	public static volatile SingularAttribute<SynchronizationEntity, ActivityLogEntity> lastLog;
	public static volatile SingularAttribute<SynchronizationEntity, Boolean> checkRecordsMatchingQuery;
	/**
	 * consistencyCheckAllowed is typed Option rather than Boolean, unlike
	 * checkRecordsMatchingQuery just above it.
	 */
	public static volatile SingularAttribute<SynchronizationEntity, Option> consistencyCheckAllowed;
	public static volatile SingularAttribute<SynchronizationEntity, String> incrementalColumn;
	/**
	 * Both attributes share the CheckUpdates type, so swapping diffCheckUpdates and dbCheckUpdates
	 * in a criteria path still compiles; the field name is the only thing that tells them apart.
	 */
	public static volatile SingularAttribute<SynchronizationEntity, CheckUpdates> diffCheckUpdates;
	public static volatile SingularAttribute<SynchronizationEntity, CheckUpdates> dbCheckUpdates;
	/**
	 * Typed UseTmpTablesOption from the options subpackage, not Boolean.
	 */
	public static volatile SingularAttribute<SynchronizationEntity, UseTmpTablesOption> cleanAndSyncToTmpTable;
	public static volatile SingularAttribute<SynchronizationEntity, Rotation> rotation;
	/**
	 * Map with String keys and SyncOptionEntity values. Joining it gives a MapJoin, whose key()
	 * path reaches the String key. SyncOptionEntity in turn points back through its sync field.
	 */
	public static volatile MapAttribute<SynchronizationEntity, String, SyncOptionEntity> options;
	/**
	 * mirrorDb and mirrorFs both reference MirrorDbEntity, so the type alone does not tell the two
	 * links apart.
	 */
	public static volatile SingularAttribute<SynchronizationEntity, MirrorDbEntity> mirrorDb;
	public static volatile SingularAttribute<SynchronizationEntity, MirrorDbEntity> mirrorFs;
	/**
	 * tags is a Set of TagEntity and formElementEntities a List of FormElementEntity.
	 */
	public static volatile SetAttribute<SynchronizationEntity, TagEntity> tags;
	public static volatile ListAttribute<SynchronizationEntity, FormElementEntity> formElementEntities;

	/**
	 * Each constant equals the matching field name above, so a string path such as root.get(NAME)
	 * resolves to the same attribute as root.get(name).
	 */
	public static final String ID = "id";
	public static final String INCREMENTAL_LOAD_SCHEDULER = "incrementalLoadScheduler";
	public static final String ADDITIONAL_SCHEDULERS = "additionalSchedulers";
	public static final String FULL_LOAD_SCHEDULER = "fullLoadScheduler";
	public static final String SCHEDULER_PRIORITY = "schedulerPriority";
	public static final String WORKFLOW = "workflow";
	public static final String SNOW_OBJECT = "snowObject";
	public static final String NOTIFICATIONS = "notifications";
	public static final String ACTIVITY_LOGS = "activityLogs";
	public static final String NAME = "name";
	/**
	 * MIRROR_TABLE_NAME and MIRROR_TABLES differ only by suffix but name different attributes: a
	 * String and a list.
	 */
	public static final String MIRROR_TABLE_NAME = "mirrorTableName";
	public static final String MIRROR_TABLES = "mirrorTables";
	public static final String ROTATION_GROUP = "rotationGroup";
	public static final String CREATED = "created";
	public static final String CREATED_BY = "createdBy";
	public static final String UPDATED = "updated";
	public static final String UPDATED_BY = "updatedBy";
	public static final String ENABLED = "enabled";
	public static final String MANUAL = "manual";
	public static final String DELETE_TYPE = "deleteType";
	public static final String INCLUDE_INHERITED_COLUMNS = "includeInheritedColumns";
	public static final String AUTO_SCHEMA_UPDATE = "autoSchemaUpdate";
	public static final String REFERENCE_FIELD_TYPE = "referenceFieldType";
	public static final String LAST_LOG = "lastLog";
	public static final String CHECK_RECORDS_MATCHING_QUERY = "checkRecordsMatchingQuery";
	public static final String CONSISTENCY_CHECK_ALLOWED = "consistencyCheckAllowed";
	public static final String INCREMENTAL_COLUMN = "incrementalColumn";
	public static final String DIFF_CHECK_UPDATES = "diffCheckUpdates";
	public static final String DB_CHECK_UPDATES = "dbCheckUpdates";
	public static final String CLEAN_AND_SYNC_TO_TMP_TABLE = "cleanAndSyncToTmpTable";
	public static final String ROTATION = "rotation";
	public static final String OPTIONS = "options";
	public static final String MIRROR_DB = "mirrorDb";
	public static final String MIRROR_FS = "mirrorFs";
	public static final String TAGS = "tags";
	public static final String FORM_ELEMENT_ENTITIES = "formElementEntities";
	/**
	 * Named-query names from here down. Each must equal the name given to createNamedQuery, which
	 * throws IllegalArgumentException when no query is declared under it.
	 */
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_ALL = "SynchronizationEntity.findAll";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_NEXT = "SynchronizationEntity.findNext";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_BY_IDS = "SynchronizationEntity.findByIds";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_BY_ID_WITH_LOGS = "SynchronizationEntity.findByIdWithLogs";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_BY_MIRROR_TABLE_NAMES = "SynchronizationEntity.findByMirrorTableNames";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_BY_MIRROR_TABLE_NAME_IGNORE_ID = "SynchronizationEntity.findByMirrorTableNameIgnoreId";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_SYNC_NAMES_BY_IDS = "SynchronizationEntity.findSyncNamesByIds";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_BY_SYNC_TABLE_NAME = "SynchronizationEntity.findBySyncTableName";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_BY_SYNC_TABLE_NAME_IGNORE_ID = "SynchronizationEntity.findBySyncTableNameIgnoreId";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_NAMES = "SynchronizationEntity.findNames";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_NAMES_BY_SYNC_NAME = "SynchronizationEntity.findNamesBySyncName";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_IDS_BY_TYPE = "SynchronizationEntity.findIdsByType";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_BY_TYPE = "SynchronizationEntity.findByType";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_ID_AND_NAME_BY_TYPES = "SynchronizationEntity.findIdAndNameByTypes";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_COUNTS_BY_TYPE = "SynchronizationEntity.countsByType";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_COUNT_BY_STATUS = "SynchronizationEntity.findCountByStatus";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_SCHEDULER_PRIORITY_BY_ID = "SynchronizationEntity.findSchedulerPriorityById";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_FAILED_BY_STATUS = "SynchronizationEntity.findFailedByStatus";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_TYPES = "SynchronizationEntity.findTypes";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_TYPES_BY_IDS = "SynchronizationEntity.findTypesByIds";
	/**
	 * The two references for these names below are typed Object, as is the bulk DELETE reference
	 * in SyncOptionEntity_.
	 */
	public static final String QUERY_SYNCHRONIZATION_ENTITY_PREPARE_SYNCS_FOR_DELETE = "SynchronizationEntity.prepareSyncsForDelete";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_GROUP_TABLES_BY_MIRROR_DB_ID = "SynchronizationEntity.groupTablesByMirrorDbId";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_SWITCH_DB_AND_FS = "SynchronizationEntity.switchDbAndFs";
	// Named Queries
	public static volatile TypedQueryReference<SynchronizationEntity> _SynchronizationEntity_findAll_;
	/**
	 * Passing a reference to EntityManager.createQuery yields a TypedQuery of its type, so these
	 * SynchronizationEntity-typed queries return entities without a cast.
	 */
	public static volatile TypedQueryReference<SynchronizationEntity> _SynchronizationEntity_findNext_;
	public static volatile TypedQueryReference<SynchronizationEntity> _SynchronizationEntity_findByIds_;
	public static volatile TypedQueryReference<SynchronizationEntity> _SynchronizationEntity_findByIdWithLogs_;
	/**
	 * Object[] means several selected values per row, read by position, e.g. row[0] then row[1] in
	 * the order the query selects them.
	 */
	public static volatile TypedQueryReference<Object[]> _SynchronizationEntity_findByMirrorTableNames_;
	public static volatile TypedQueryReference<SynchronizationEntity> _SynchronizationEntity_findByMirrorTableNameIgnoreId_;
	/**
	 * String result: a single selected text value per row.
	 */
	public static volatile TypedQueryReference<String> _SynchronizationEntity_findSyncNamesByIds_;
	public static volatile TypedQueryReference<SynchronizationEntity> _SynchronizationEntity_findBySyncTableName_;
	public static volatile TypedQueryReference<SynchronizationEntity> _SynchronizationEntity_findBySyncTableNameIgnoreId_;
	public static volatile TypedQueryReference<Object[]> _SynchronizationEntity_findNames_;
	public static volatile TypedQueryReference<Object[]> _SynchronizationEntity_findNamesBySyncName_;
	/**
	 * Long result; the same type is used by findCountByStatus below.
	 */
	public static volatile TypedQueryReference<Long> _SynchronizationEntity_findIdsByType_;
	public static volatile TypedQueryReference<SynchronizationEntity> _SynchronizationEntity_findByType_;
	public static volatile TypedQueryReference<Object[]> _SynchronizationEntity_findIdAndNameByTypes_;
	/**
	 * countsByType returns Object[] rows, while findCountByStatus just below is typed Long.
	 */
	public static volatile TypedQueryReference<Object[]> _SynchronizationEntity_countsByType_;
	public static volatile TypedQueryReference<Long> _SynchronizationEntity_findCountByStatus_;
	/**
	 * Selects the SchedulerPriority value itself rather than the whole entity.
	 */
	public static volatile TypedQueryReference<SchedulerPriority> _SynchronizationEntity_findSchedulerPriorityById_;
	public static volatile TypedQueryReference<Object[]> _SynchronizationEntity_findFailedByStatus_;
	public static volatile TypedQueryReference<String> _SynchronizationEntity_findTypes_;
	public static volatile TypedQueryReference<String> _SynchronizationEntity_findTypesByIds_;
	/**
	 * Typed Object, so a TypedQuery built from it carries no row type; switchDbAndFs at the end is
	 * typed the same way.
	 */
	public static volatile TypedQueryReference<Object> _SynchronizationEntity_prepareSyncsForDelete_;
	/**
	 * Object[] rows again, read by position like the other projection queries.
	 */
	public static volatile TypedQueryReference<Object[]> _SynchronizationEntity_groupTablesByMirrorDbId_;
	public static volatile TypedQueryReference<Object> _SynchronizationEntity_switchDbAndFs_;

}
