/*
 * Maps one synchronization row to JPA: the source object it copies, its schedulers, its target
 * endpoint (mirrorDb or mirrorFs), its mirror tables, options, logs, tags and form elements.
 * Callers run the JPQL queries declared above the class through the name constants. The is...Type
 * checks all follow from the runtime class of snowObject. When a rotation group keeps several
 * mirror tables, findCurrentMirrorTable and resolveMirrorTable choose one, by the rotation
 * schedule or by the shard suffix after mirrorTableName. loadDetails and loadTags touch lazy parts
 * so that they can be read once the persistence context is closed.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.domain.CommonEntity;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.dataViewer.ChoiceValueEntity;
import com.lordeTia.domain.dataViewer.FormElementEntity;
import com.lordeTia.domain.dataViewer.FormListElementEntity;
import com.lordeTia.domain.dataViewer.FormSectionElementEntity;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.domain.notification.NotificationEntity;
import com.lordeTia.domain.snow.SnowArchiveAttachmentEntity;
import com.lordeTia.domain.snow.SnowArchiveEntity;
import com.lordeTia.domain.snow.SnowAttachmentEntity;
import com.lordeTia.domain.snow.SnowBackupAttachmentEntity;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowIndexEntity;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.snow.rotation.TableRotationGroupEntity;
import com.lordeTia.domain.snow.rotation.TableRotationScheduleEntities;
import com.lordeTia.domain.snow.rotation.TableRotationScheduleEntity;
import com.lordeTia.domain.snow.tableMetaData.TableMetaData;
import com.lordeTia.domain.synchronization.options.UseTmpTablesAttributeConverter;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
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
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.annotations.BatchSize;

/**
 * The entity name "synchronization" is what every JPQL string below uses after FROM, so changing
 * it breaks all the queries. Ids come from the SYNCHRONIZATION row of SEQUENCE_TABLE_GENERATOR.
 * With allocationSize 10 ids are reserved ten at a time, so ids left unused in a block leave gaps.
 */
@Entity(name = "synchronization")
@Table(name = "synchronization")
@TableGenerator(name = "sequenceGenerator_synchronization", 
table = "SEQUENCE_TABLE_GENERATOR", pkColumnName = "SEQ_TABLE_NAME", pkColumnValue = "SYNCHRONIZATION", 
valueColumnName = "SEQ_NEXT_VALUE", initialValue = 1, allocationSize = 10)
@NamedQueries({
	// Each query is registered under one of the constants declared below. The constructor
	// expressions name DTO classes by their full package path, so the package and constructor
	// arguments of those classes must match these strings.
	@NamedQuery(name = SynchronizationEntity.FIND_ALL, 
			query = "SELECT s FROM synchronization s"),
	@NamedQuery(name = SynchronizationEntity.FIND_NEXT, 
			query = "SELECT s FROM synchronization s WHERE s.id > :lastSyncId ORDER BY s.id"),
	@NamedQuery(name = SynchronizationEntity.FIND_BY_IDS, 
			query = "SELECT s FROM synchronization s WHERE s.id IN :syncIds"),
	@NamedQuery(name = SynchronizationEntity.FIND_BY_ID_WITH_LOGS, 
			query = "SELECT s FROM synchronization s LEFT JOIN FETCH s.activityLogs WHERE s.id = (:syncId) "),
	@NamedQuery(name = SynchronizationEntity.FIND_BY_MIRROR_TABLE_NAMES, 
			query = "SELECT s.id, mt.name FROM synchronization s JOIN s.mirrorTables mt WHERE mt.name IN :mirrorTableNames"),
    @NamedQuery(name = SynchronizationEntity.FIND_BY_MIRROR_TABLE_NAME_IGNORE_SYNC_ID,
            query = """
SELECT s
FROM synchronization s LEFT JOIN s.mirrorDb mdb LEFT JOIN s.mirrorFs mfs JOIN s.mirrorTables mt
		WHERE COALESCE(mdb.id, mfs.id) = :mirrorDbId AND mt.name = :mirrorTableName AND s.id <> :syncId
"""),
	@NamedQuery(name = SynchronizationEntity.FIND_SYNC_NAMES_BY_IDS, 
			query = "SELECT s.name FROM synchronization s WHERE s.id IN :syncIds"),
	@NamedQuery(name = SynchronizationEntity.FIND_BY_SYNC_NAME, 
			query = "SELECT s FROM synchronization s WHERE s.name = :syncName"),
	@NamedQuery(name = SynchronizationEntity.FIND_BY_SYNC_NAME_IGNORE_ID, 
			query = "SELECT s FROM synchronization s WHERE s.name = :syncName AND s.id <> :syncId"),
	@NamedQuery(name = SynchronizationEntity.FIND_NAMES, 
			query = """
SELECT new com.lordeTia.dto.SynchronizationNames(s.name, mt.name)
FROM synchronization s LEFT JOIN s.mirrorTables mt
WHERE s.name IN :names
	OR ((mt.name IN :mirrorTableNames) AND (s.mirrorDb.id = :mirrorDbId OR s.mirrorFs.id = :mirrorDbId))
"""),
	@NamedQuery(name = SynchronizationEntity.FIND_NAMES_BY_SYNC_NAME, 
			query = """
SELECT new com.lordeTia.dto.SynchronizationNames(s.name, mt.name)
FROM synchronization s LEFT JOIN s.mirrorTables mt
WHERE s.name IN :names AND (s.mirrorDb.id = :mirrorDbId OR s.mirrorFs.id = :mirrorDbId)
"""),
    @NamedQuery(name = SynchronizationEntity.FIND_IDS_BY_TYPES,
            query = "SELECT s.id FROM synchronization s JOIN s.snowObject o WHERE TYPE(o) IN :types"),
    @NamedQuery(name = SynchronizationEntity.FIND_BY_TYPES,
            query = "SELECT s FROM synchronization s JOIN s.snowObject o WHERE TYPE(o) IN :types"),
    @NamedQuery(name = SynchronizationEntity.FIND_ID_AND_NAME_BY_TYPES_WITH_NON_EMPTY_MIRROR_DB_ID,
            query = """
    SELECT new com.lordeTia.dao.dto.SyncIdAndName(s.id, s.name) FROM synchronization s JOIN s.snowObject o WHERE mirrorDb IS NOT NULL and TYPE(o) IN :types"""),

	@NamedQuery(name = SynchronizationEntity.COUNTS_BY_TYPE, 
			query = "SELECT count(s.id), type(o) FROM synchronization s JOIN s.snowObject o GROUP BY type(o)"),
	@NamedQuery(name = SynchronizationEntity.FIND_COUNT_BY_STATUS, 
			query = "SELECT count(s.id) FROM synchronization s JOIN s.lastLog a WHERE a.status = :status"),
    @NamedQuery(name = SynchronizationEntity.FIND_SCHEDULER_PRIORITY_BY_ID,
            query = "SELECT s.schedulerPriority FROM synchronization s WHERE s.id = :syncId"),
	@NamedQuery(name = SynchronizationEntity.FIND_FAILED, 
			query = "SELECT new com.lordeTia.dto.FailedSync(s.id, s.name, a.endDate) FROM synchronization s "
					+ "INNER JOIN s.lastLog a WHERE a.status = com.lordeTia.domain.activity.ActivityLogStatus.FAILED and a.endDate IS NOT NULL "
					+ "ORDER BY a.endDate DESC"),
	@NamedQuery(name = SynchronizationEntity.FIND_TYPES,
			query = "SELECT DISTINCT(TYPE(s.snowObject)) FROM synchronization s"),
	@NamedQuery(name = SynchronizationEntity.FIND_TYPES_BY_IDS,
			query = "SELECT DISTINCT(TYPE(s.snowObject)) FROM synchronization s WHERE s.id IN (:syncIds)"),

	@NamedQuery(name = SynchronizationEntity.PREPARE_SYNCS_FOR_DELETE, 
			query = "UPDATE synchronization s SET s.lastLog = null, s.fullLoadScheduler = null WHERE s.id IN (:syncIds)"),
	@NamedQuery(name = SynchronizationEntity.GROUP_TABLES_BY_MIRROR_DB_ID,
			query = "SELECT s.mirrorDb.id, new com.lordeTia.dao.dto.MirrorTableIdAndName(mt.id, mt.name) FROM synchronization s JOIN s.mirrorTables mt"),

	@NamedQuery(name = SynchronizationEntity.SWITCH_DB_AND_FS,
			query = "UPDATE synchronization s SET mirrorFs = mirrorDb, s.mirrorDb = null WHERE mirrorDb.id IN (:mirrorDbIds)")
})
public class SynchronizationEntity extends CommonEntity {

	public static final String FIND_ALL = "SynchronizationEntity.findAll";
	// Keyset paging: returns syncs with ids strictly above lastSyncId in ascending order. Passing
	// the largest id from the previous batch continues after it.
	public static final String FIND_NEXT = "SynchronizationEntity.findNext";
	public static final String FIND_BY_IDS = "SynchronizationEntity.findByIds";
	// The fetch join loads activityLogs in the same query as the sync, so the logs can be read
	// without a further lazy load.
	public static final String FIND_BY_ID_WITH_LOGS = "SynchronizationEntity.findByIdWithLogs";
	// Returns rows of (sync id, mirror table name), one per matching mirror table. A sync with two
	// matching tables therefore appears twice.
	public static final String FIND_BY_MIRROR_TABLE_NAMES = "SynchronizationEntity.findByMirrorTableNames";
	// COALESCE compares the mirrorDb id when it is set and the mirrorFs id otherwise, which is the
	// same precedence as getMirrorDbPriorityId. The condition on syncId leaves that sync out of
	// the result.
	public static final String FIND_BY_MIRROR_TABLE_NAME_IGNORE_SYNC_ID = "SynchronizationEntity.findByMirrorTableNameIgnoreId";
	public static final String FIND_BY_SYNC_NAME = "SynchronizationEntity.findBySyncTableName";
	// Finds another sync with the same name, leaving out the sync with syncId itself.
	public static final String FIND_BY_SYNC_NAME_IGNORE_ID = "SynchronizationEntity.findBySyncTableNameIgnoreId";
	public static final String FIND_IDS_BY_TYPES = "SynchronizationEntity.findIdsByType";
	public static final String FIND_BY_TYPES = "SynchronizationEntity.findByType";
	// The mirrorDb IS NOT NULL condition drops syncs that point only at a mirrorFs.
	public static final String FIND_ID_AND_NAME_BY_TYPES_WITH_NON_EMPTY_MIRROR_DB_ID = "SynchronizationEntity.findIdAndNameByTypes";
	public static final String FIND_SYNC_NAMES_BY_IDS = "SynchronizationEntity.findSyncNamesByIds";
	// Because of the left join, a sync with no mirror tables can still match by name, with a null
	// table name. The second branch matches table names only under the endpoint id, compared
	// against both mirrorDb and mirrorFs. The query returns one row per mirror table.
	public static final String FIND_NAMES = "SynchronizationEntity.findNames";
	// Unlike FIND_NAMES, a row must match both a name and the endpoint id.
	public static final String FIND_NAMES_BY_SYNC_NAME = "SynchronizationEntity.findNamesBySyncName";
	// Returns rows of (count, snow object class), one per subtype of snow object that occurs.
	public static final String COUNTS_BY_TYPE = "SynchronizationEntity.countsByType";
	// Only the last log of each sync is considered, through the inner join on lastLog. Failures
	// without an endDate are left out, and the newest failure comes first.
	public static final String FIND_FAILED = "SynchronizationEntity.findFailedByStatus";
	// The inner join on lastLog leaves syncs that have no last log out of the count.
	public static final String FIND_COUNT_BY_STATUS = "SynchronizationEntity.findCountByStatus";
	public static final String FIND_SCHEDULER_PRIORITY_BY_ID = "SynchronizationEntity.findSchedulerPriorityById";
	public static final String FIND_TYPES = "SynchronizationEntity.findTypes";
	public static final String FIND_TYPES_BY_IDS = "SynchronizationEntity.findTypesByIds";
	// A bulk update that clears the lastLog and fullLoadScheduler references for the given ids. As
	// a JPQL bulk update it runs no cascades and does not change entities already loaded, so
	// loaded copies keep their old values until they are refreshed.
	public static final String PREPARE_SYNCS_FOR_DELETE = "SynchronizationEntity.prepareSyncsForDelete";
	// There is no GROUP BY: each row pairs the mirrorDb id with one mirror table. Rows for the
	// same endpoint repeat once per table.
	public static final String GROUP_TABLES_BY_MIRROR_DB_ID = "SynchronizationEntity.groupTablesByMirrorDbId";
	// SQL evaluates every SET expression against the old row, so mirrorFs receives the previous
	// mirrorDb. For example, a sync whose mirrorDb is 3, with 3 in the list, ends up with mirrorFs
	// 3 and a null mirrorDb.
	public static final String SWITCH_DB_AND_FS = "SynchronizationEntity.switchDbAndFs";

    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_synchronization")
    private Long id;

	// Owned through inc_scheduler_id. Cascade ALL persists and removes the scheduler together with
	// the sync.
	@OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name="inc_scheduler_id")
	private SchedulerEntity incrementalLoadScheduler;

	// Loaded eagerly; BatchSize fetches the schedulers of up to 200 syncs per query. orphanRemoval
	// deletes a scheduler row once it has been removed from this list.
	@BatchSize(size = 200)
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@JoinColumn(name="sync_id")
	private List<SchedulerEntity> additionalSchedulers = new ArrayList<>();

	// Still mapped and persisted, and cleared in bulk by PREPARE_SYNCS_FOR_DELETE, even though its
	// accessors are deprecated.
	@OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name="full_scheduler_id")
	private SchedulerEntity fullLoadScheduler;

	// ORDINAL stores the constant's position, so reordering or inserting constants in
	// SchedulerPriority changes the meaning of rows already stored.
	@Enumerated(EnumType.ORDINAL)
	private SchedulerPriority schedulerPriority;

	// Stored by position, like schedulerPriority. setSnowObject derives this value from the snow
	// object's type.
	@Enumerated(EnumType.ORDINAL)
	private Workflow workflow;

	// orphanRemoval means that replacing the snow object through setSnowObject deletes the
	// previous one at flush.
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name="snowTable_id")
	private SnowObjectEntity snowObject;

	// The foreign key lives on the notification side (mappedBy). Adding to this set without
	// setting each notification's synchronization does not store the link.
	@OneToMany(mappedBy="synchronization", cascade = CascadeType.ALL)
	private Set<NotificationEntity> notifications;

	// Owned by the log side as well. Cascade ALL persists and removes the logs together with the
	// sync.
	@OneToMany(mappedBy="synchronization", cascade = CascadeType.ALL)
	private List<ActivityLogEntity> activityLogs;

	// Required and unique. FIND_BY_SYNC_NAME_IGNORE_ID lets a caller test for a clash before
	// saving.
	@Column(nullable = false, unique = true)
	private String name;

	// The base table name. shardNumberOf reads a shard number as the part of a mirror table name
	// that follows this prefix.
	@Column(unique = true)
	private String mirrorTableName;

	// Ordered by name when loaded, so getFirst returns the alphabetically first table. Removing a
	// table from the list deletes it through orphanRemoval.
	@BatchSize(size = 200)
    @OneToMany(mappedBy = "sync", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @OrderBy("name ASC")
    private List<MirrorTableEntity> mirrorTables = new ArrayList<>();

    // Lazy; loadDetails initializes its schedules, which findCurrentMirrorTable reads.
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "rotationGroup_id")
    private TableRotationGroupEntity rotationGroup;

	private Date created;
	private String createdBy;

	@Column
	private Date updated;

	@Column
	private String updatedBy;

	private boolean enabled;
	private boolean manual;

	// STRING enums are stored by constant name, so renaming a constant of DeleteType, or of the
	// other STRING enums below, leaves stored rows unreadable.
	@Enumerated(EnumType.STRING)
    @Column(name = "deletetype")
	private DeleteType deleteType;

	private boolean includeInheritedColumns;

	@Enumerated(EnumType.STRING)
	private AutoSchemaUpdate autoSchemaUpdate;

	@Enumerated(EnumType.STRING)
	private ReferenceFieldType referenceFieldType;

	// The most recent activity log, loaded lazily. FIND_FAILED and FIND_COUNT_BY_STATUS join on
	// this reference rather than on the full log list.
	@OneToOne(fetch = FetchType.LAZY)
	private ActivityLogEntity lastLog;

	private boolean checkRecordsMatchingQuery;
	

    // Stored in column consistencyCheck. New instances start at SYSTEM. The getter
    // isConsistencyCheckAllowed returns this Option, not a boolean.
    @Column(name = "consistencyCheck")
    @Enumerated(EnumType.STRING)
	private Option consistencyCheckAllowed = Option.SYSTEM;

	private String incrementalColumn;

	@Enumerated(EnumType.STRING)
	private CheckUpdates diffCheckUpdates = CheckUpdates.SYSTEM;

	@Enumerated(EnumType.STRING)
	private CheckUpdates dbCheckUpdates = CheckUpdates.SYSTEM;

	// The column value is produced by UseTmpTablesAttributeConverter rather than by an @Enumerated
	// mapping.
	@Convert(converter = UseTmpTablesAttributeConverter.class)
	private UseTmpTablesOption cleanAndSyncToTmpTable = UseTmpTablesOption.SYSTEM;

	// New instances start at NOT_AVAILABLE. TO_SINGLE_TABLE is the value that shardsInSingleTable
	// tests for.
	@Enumerated(EnumType.STRING)
	private Rotation rotation = Rotation.NOT_AVAILABLE;

	// Keyed by the optionKey column and loaded lazily. Outside the class it is reached only
	// through the SyncOptionEntities wrapper that getOptions builds.
	@OneToMany(mappedBy = "sync", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @MapKeyColumn(name = "optionKey")
	private Map<String, SyncOptionEntity> options = new HashMap<>();

	// The database endpoint. getMirrorDbPriority and getMirrorDbPriorityId prefer it over
	// mirrorFs.
	@ManyToOne
    @JoinColumn(name = "mirror_db_id")
	private MirrorDbEntity mirrorDb;

	// Also a MirrorDbEntity. getMirrorDbIdOfTheTargetEndpoint prefers it over mirrorDb, and
	// SWITCH_DB_AND_FS moves mirrorDb values into it.
	@ManyToOne
	@JoinColumn(name = "mirror_fs_id")
	private MirrorDbEntity mirrorFs;

	// No cascade is declared, so tags are linked through synchronization_tag but never saved or
	// deleted by the sync.
	@BatchSize(size = 200)
	@ManyToMany
	@JoinTable(
			name = "synchronization_tag",
			joinColumns = @JoinColumn(name = "synchronization_id"),
			inverseJoinColumns = @JoinColumn(name = "tag_id")
	)
	private Set<TagEntity> tags;

	// Holds several subtypes of form element; getFormListElementEntities and
	// getFormSectionElementEntities filter them by class.
	@OneToMany(mappedBy="synchronization", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<FormElementEntity> formElementEntities;

	// Only activityLogs gets a list here. notifications, tags and formElementEntities stay null on
	// a new instance until they are set, which is why loadDetails checks them for null.
	public SynchronizationEntity() {
		this.activityLogs = new ArrayList<>();
	}

	@Override
	public Long getId() {
		return id;
	}
	
	// Assigns the id directly, whereas on persist it otherwise comes from the table generator.
	public void setEntityId(Long id) {
		this.id = id;
	}
	
	public Set<NotificationEntity> getNotifications() {
		return notifications;
	}

	public void setNotifications(Set<NotificationEntity> notifications) {
		this.notifications = notifications;
	}

	public List<ActivityLogEntity> getActivityLogs() {
		return activityLogs;
	}

	public void setActivityLogs(List<ActivityLogEntity> activityLogs) {
		this.activityLogs = activityLogs;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMirrorTableName() {
		return mirrorTableName;
	}

	public void setMirrorTableName(String mirrorTableName) {
		this.mirrorTableName = mirrorTableName;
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

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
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
		// Keeps workflow in step with the snow object's type; a null snow object passes null to
		// Workflow.from. A later setWorkflow call can still change workflow independently.
		this.workflow = Workflow.from(snowObject != null ? snowObject.getType() : null);
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public DeleteType getDeleteType() {
		return deleteType;
	}

	public void setDeleteType(DeleteType deleteType) {
		this.deleteType = deleteType;
	}

	public boolean isIncludeInheritedColumns() {
		return includeInheritedColumns;
	}

	public void setIncludeInheritedColumns(boolean includeInheritedColumns) {
		this.includeInheritedColumns = includeInheritedColumns;
	}

	public ReferenceFieldType getReferenceFieldType() {
		return referenceFieldType;
	}

	public void setReferenceFieldType(ReferenceFieldType referenceFieldType) {
		this.referenceFieldType = referenceFieldType;
	}

	public SchedulerEntity getIncrementalLoadScheduler() {
		return incrementalLoadScheduler;
	}

	public void setIncrementalLoadScheduler(SchedulerEntity incrementalLoadScheduler) {
		this.incrementalLoadScheduler = incrementalLoadScheduler;
	}

	public void setAdditionalSchedulers(List<SchedulerEntity> additionalSchedulers) {
		this.additionalSchedulers = additionalSchedulers;
	}

	@Deprecated
	public SchedulerEntity getFullLoadScheduler() {
		return fullLoadScheduler;
	}

	@Deprecated
	public void setFullLoadScheduler(SchedulerEntity fullLoadScheduler) {
		this.fullLoadScheduler = fullLoadScheduler;
	}

	public void addAdditionalScheduler(SchedulerEntity schedulerEntity) {
		this.additionalSchedulers.add(schedulerEntity);
	}

	public List<SchedulerEntity> getAdditionalSchedulers() {
		return additionalSchedulers;
	}

	public boolean hasManualIncrementalScheduler() {
		// True only when an incremental scheduler exists and is defined as MANUALLY.
		return this.incrementalLoadScheduler != null && this.incrementalLoadScheduler.getSchedulerDefinitionType()
				== SchedulerDefinitionType.MANUALLY;
	}

	public boolean hasManualFullLoadScheduler() {
		// Inspects additionalSchedulers, not the deprecated fullLoadScheduler. Null entries are
		// skipped, and calling equals on the constant tolerates a null definition type.
		return CollectionUtils.isNotEmpty(this.getAdditionalSchedulers()) && this.getAdditionalSchedulers().stream()
				.filter(Objects::nonNull)
				.anyMatch(schedulerEntity -> SchedulerDefinitionType.MANUALLY.equals(schedulerEntity.getSchedulerDefinitionType()));
	}

	@Transient
	public boolean isTableType() {
		// instanceof is false for null, so without a snow object every type check in this class
		// returns false.
		return this.snowObject instanceof SnowTableEntity;
	}

	@Transient
	public boolean isViewType() {
		return this.snowObject instanceof SnowViewEntity;
	}

	@Transient
	public boolean isIncrementalView() {
		// The cast runs only after isViewType has confirmed a SnowViewEntity, because && stops at
		// the first false operand.
		return isViewType()
				&& ViewSynchronizationType.INCREMENTAL == ((SnowViewEntity)this.snowObject).getSynchronizationType();
	}

	@Transient
	public boolean isFullLoadView() {
		return isViewType()
				&& ViewSynchronizationType.FULL == ((SnowViewEntity)this.snowObject).getSynchronizationType();
	}

	@Transient
	public static boolean isFullLoadView(SnowEntityDefinitionType type, Optional<ViewSynchronizationType> viewSynchronizationType) {
		return type == SnowEntityDefinitionType.VIEW
				&& viewSynchronizationType.isPresent()
				&& viewSynchronizationType.get() == ViewSynchronizationType.FULL;
	}


	@Transient
	public boolean isAttachmentType() {
		return this.snowObject instanceof SnowAttachmentEntity;
	}

	@Transient
	public boolean isAttachmentOrArchiveAttachmentType() {
		return isAttachmentType() || isArchiveAttachment();
	}

	@Transient
	public boolean isAnyAttachmentType() {
		// Adds backup attachments to the two kinds that isAttachmentOrArchiveAttachmentType
		// accepts.
		return isAttachmentOrArchiveAttachmentType() || isBackupAttachmentType();
	}

	@Transient
	public boolean isBackupType() {
		return this.snowObject instanceof SnowBackupEntity;
	}

	@Transient
	public boolean isBackupAttachmentType() {
		return this.snowObject instanceof SnowBackupAttachmentEntity;
	}

	@Transient
	public boolean isBackupOrBackupAttachmentType() {
		return isBackupType() || isBackupAttachmentType();
	}

	@Transient
	public boolean isArchiveWorkflow() {
		// Covers both archive kinds, whereas isArchive and isArchiveAttachment each test one.
		return this.snowObject instanceof SnowArchiveEntity
				|| this.snowObject instanceof SnowArchiveAttachmentEntity;
	}

	@Transient
	public boolean isArchive() {
		return this.snowObject instanceof SnowArchiveEntity;
	}

	@Transient
	public boolean isArchiveAttachment() {
		return this.snowObject instanceof SnowArchiveAttachmentEntity;
	}

	@Transient
	public boolean isNotBackupTypeAndIsNotBackupAttachmentType() {
		// Also true when snowObject is null.
		return !isBackupType() && !isBackupAttachmentType();
	}

	public SchedulerPriority getSchedulerPriority() {
		return schedulerPriority;
	}

	public void setSchedulerPriority(SchedulerPriority schedulerPriority) {
		this.schedulerPriority = schedulerPriority;
	}

	public ActivityLogEntity getLastLog() {
		return lastLog;
	}

	public void setLastLog(ActivityLogEntity lastLog) {
		this.lastLog = lastLog;
	}

	public boolean isCheckRecordsMatchingQuery() {
		return checkRecordsMatchingQuery;
	}

	public void setCheckRecordsMatchingQuery(boolean checkRecordsMatchingQuery) {
		this.checkRecordsMatchingQuery = checkRecordsMatchingQuery;
	}

	public Option isConsistencyCheckAllowed() {
		return consistencyCheckAllowed;
	}

	public void setConsistencyCheckAllowed(Option consistencyCheckAllowed) {
		this.consistencyCheckAllowed = consistencyCheckAllowed;
	}

	public String getIncrementalColumn() {
		return incrementalColumn;
	}

	public void setIncrementalColumn(String incrementalColumn) {
		this.incrementalColumn = incrementalColumn;
	}

	@Override
	public String toString() {
		// Uses only the id and name, so printing touches none of the associations.
		return "SynchronizationEntity{" +
				"id=" + getEntityId() +
				", name='" + name + '\'' +
				'}';
	}

	@Transient
	public ColumnMappings getColumnMappings() {
		// Throws NullPointerException when snowObject is null.
		return getSnowObject().getAllColumns().getColumnMappings();
	}

	@Transient
	public String getIncrementalLoadSchedulerAsString() {
		// Falls back to fixed text so that log output always has a value.
		if (incrementalLoadScheduler != null) {
			return incrementalLoadScheduler.toString();
		}
		return "Incremental Load Scheduler: not defined";
	}

	@Transient
	public String getAdditionalSchedulersAsString() {
		List<SchedulerEntity> additionalSchedulers = getAdditionalSchedulers();
		// A null or empty list both produce the placeholder text.
		return CollectionUtils.isNotEmpty(additionalSchedulers) ? additionalSchedulers.toString() : "Additional Scheduler: not defined";
	}

	@Transient
	public Integer getQuartzPriority() {
		// Returns null rather than a default when no priority is set.
		if (this.schedulerPriority == null) return null;
		return schedulerPriority.getQuartzPriority();
	}

	// Initializes lazy data by touching it; size() and getter calls force Hibernate to load
	// collections and proxies. It must run while the persistence context is open, and snowObject
	// must not be null because the loop dereferences it.
	public void loadDetails() {
		for (TableMetaData tableMetaData : this.snowObject.getTablesMetaData()) {
			tableMetaData.getSnowObjectEntity().getColumns().size(); // load JDBC Type
			tableMetaData.getSnowObjectEntity().getExcludedColumns().size(); // load JDBC Type
			tableMetaData.getSnowObjectEntity().getLatestColumns().size(); // load JDBC Type

			tableMetaData.getColumnsToSync().size(); // load columnsToSync
			tableMetaData.getColumnsNotToSync().size(); // load columnsNotToSync

			tableMetaData.getColumnsNotToSync().getIndexes().size();
			tableMetaData.getColumnsToSync().getIndexes().size();

			// load Indexes.columns
			for (SnowIndexEntity snowIndexEntity : tableMetaData.getColumnsToSync().getIndexes()) {
				snowIndexEntity.getColumns().size();
			}

			// For the columns to sync, the choice values are loaded as well. The loop that follows
			// loads only type mappings for the excluded columns.
			for (SnowColumnEntity columnEntity : tableMetaData.getColumnsToSync()) {
				columnEntity.getTypeMappingAsString(); // load typeMapping with choiceValues
				columnEntity.getTypeMappingDisplayValueAsString();
				columnEntity.getChoiceValues().forEach(ChoiceValueEntity::getChoiceValue);
			}

			for (SnowColumnEntity columnEntity : tableMetaData.getColumnsNotToSync()) {
				columnEntity.getTypeMappingAsString(); // load typeMapping with choiceValues
				columnEntity.getTypeMappingDisplayValueAsString();
			}

			tableMetaData.getLatestColumns().size(); // load latest columns
			tableMetaData.getLatestColumns().getIndexes().size(); // load latest column indexes

			// load Indexes.columns
			for (SnowIndexEntity snowIndexEntity : tableMetaData.getLatestColumns().getIndexes()) {
				snowIndexEntity.getColumns().size();
			}
		}

		// Loading the schedules here lets findCurrentMirrorTable work later on a detached entity.
		if (getRotationGroup() != null) {
			getRotationGroup().getSchedules().size();
		}
		// getOptions wraps the lazy map; reading each value forces it to load.
		SyncOptionEntities options = getOptions();
		if (options != null) {
			options.size();
			options.forEach((key, value) -> value.getValue());
		}
		if (getLastLog() != null) {
			getLastLog().getEntityId();
		}
		if (getTags() != null) {
			getTags().size();
			getTags().forEach(TagEntity::getName);
		}
		if (getFormElementEntities() != null) {
			getFormElementEntities().forEach(FormElementEntity::getColumnName);
		}
	}

	// A lighter variant that initializes only the tags.
	public void loadTags() {
		if (getTags() != null) {
			getTags().forEach(TagEntity::getName);
		}
	}

	public AutoSchemaUpdate getAutoSchemaUpdate() {
		return autoSchemaUpdate;
	}

	public void setAutoSchemaUpdate(AutoSchemaUpdate autoSchemaUpdate) {
		this.autoSchemaUpdate = autoSchemaUpdate;
	}

	public CheckUpdates getDiffCheckUpdates() {
		return diffCheckUpdates;
	}

	public void setDiffCheckUpdates(CheckUpdates diffCheckUpdates) {
		this.diffCheckUpdates = diffCheckUpdates;
	}

	public CheckUpdates getDbCheckUpdates() {
		return dbCheckUpdates;
	}

	public void setDbCheckUpdates(CheckUpdates dbCheckUpdates) {
		this.dbCheckUpdates = dbCheckUpdates;
	}

	public UseTmpTablesOption getCleanAndSyncToTmpTable() {
		return cleanAndSyncToTmpTable;
	}

	public void setCleanAndSyncToTmpTable(UseTmpTablesOption cleanAndSyncToTmpTable) {
		this.cleanAndSyncToTmpTable = cleanAndSyncToTmpTable;
	}

	public List<MirrorTableEntity> getMirrorTables() {
		return mirrorTables;
	}

	public void setMirrorTables(List<MirrorTableEntity> mirrorTables) {
		this.mirrorTables = mirrorTables;
	}

	public TableRotationGroupEntity getRotationGroup() {
		return rotationGroup;
	}

	public void setRotationGroup(TableRotationGroupEntity rotationGroup) {
		this.rotationGroup = rotationGroup;
	}

	public Rotation getRotation() {
		return rotation;
	}

	public void setRotation(Rotation rotation) {
		this.rotation = rotation;
	}

	public MirrorTableEntities getMirrorTableEntities() {
		// Builds a new wrapper over the live list on each call, so changes made through it reach
		// this entity.
		return new MirrorTableEntities(mirrorTables);
	}

	public SyncOptionEntities getOptions() {
		// Builds a new wrapper on each call, passing this entity along with the map.
		return new SyncOptionEntities(options, this);
	}

	public void setOptions(Map<String, SyncOptionEntity> options) {
		this.options = options;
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

	public Set<TagEntity> getTags() {
		return tags;
	}

	public void setTags(Set<TagEntity> tags) {
		this.tags = tags;
	}

	public List<FormElementEntity> getFormElementEntities() {
		return formElementEntities;
	}

	public void setFormElementEntities(List<FormElementEntity> formElementEntities) {
		this.formElementEntities = formElementEntities;
	}

	@Transient
	public List<FormListElementEntity> getFormListElementEntities() {
		// Stream.toList returns an unmodifiable list that keeps the original order.
		return getFormElementEntities().stream()
				.filter(FormListElementEntity.class::isInstance)
				.map(FormListElementEntity.class::cast)
				.toList();
	}

	@Transient
	public List<FormSectionElementEntity> getFormSectionElementEntities() {
		return getFormElementEntities().stream()
				.filter(FormSectionElementEntity.class::isInstance)
				.map(FormSectionElementEntity.class::cast)
				.toList();
	}

	/**
	 * True when the rotation writes all shards into a single table (TO_SINGLE_TABLE).
	 */
	@Transient
	public boolean shardsInSingleTable() {
		return getRotation() == Rotation.TO_SINGLE_TABLE;
	}

	/**
	 * True when the sync has a rotation group with more than one retained {@link MirrorTableEntity}
	 * shard.
	 */
	@Transient
	public boolean hasMultipleMirrorTables() {
		// A rotation group with a single table gives false, so callers fall back to the first
		// table.
		return rotationGroup != null && mirrorTables != null && mirrorTables.size() > 1;
	}

	/**
	 * The mirror table for <em>now</em>: the shard table of the rotation group's current schedule,
	 * or of the latest schedule when none is current. Falls back to the first of
	 * {@link #getMirrorTables()} when there are not multiple mirror tables or no matching shard table.
	 */
	public MirrorTableEntity findCurrentMirrorTable() {
		if (!hasMultipleMirrorTables()) {
			// List.getFirst throws NoSuchElementException when mirrorTables is empty.
			return mirrorTables.getFirst();
		}
		TableRotationScheduleEntities schedules = new TableRotationScheduleEntities(rotationGroup.getSchedules());
		// The schedule is looked up at the current time. When none applies, the latest schedule is
		// used instead.
		TableRotationScheduleEntity schedule = schedules.findCurrent(new Date());
		if (schedule == null) {
			schedule = schedules.findLatest();
		}
		// The table is matched by the schedule's sysId. When no schedule or no table matches, the
		// first table by name is returned.
		MirrorTableEntity current = schedule != null ? getMirrorTableEntities().findByScheduleSysId(schedule.getSysId()) : null;
		return current != null ? current : mirrorTables.getFirst();
	}

	public MirrorTableEntity resolveMirrorTable(String shardNumber) {
		// Falls back to the current table when there is no rotation or the shard number is
		// rejected.
		if (hasMultipleMirrorTables() && ShardNumbers.isValid(shardNumber)) {
			for (MirrorTableEntity table : mirrorTables) {
				// For example, with mirrorTableName "incident", the shard number "3" selects the
				// table "incident3".
				if (shardNumber.equals(shardNumberOf(table))) {
					return table;
				}
			}
		}
		return findCurrentMirrorTable();
	}

	/**
	 * Shard numbers derived from the retained mirror table names when a rotation group has more
	 * than one table. Empty otherwise.
	 */
	@Transient
	public List<String> getMirrorTableShardNumbers() {
		if (!hasMultipleMirrorTables()) {
			return List.of();
		}
		// Names equal to the base name yield null and are dropped. The sort is by string, so
		// suffixes "2", "10" and "3" come back as "10", "2", "3".
		return mirrorTables.stream()
				.map(this::shardNumberOf)
				.filter(Objects::nonNull)
				.sorted()
				.toList();
	}

	public String shardNumberOf(MirrorTableEntity table) {
		String name = table.getName();
		// With base "incident": "incident3" gives "3". "incident" gives null because it is not
		// longer than the base, and "task3" gives null because it lacks the prefix.
		if (name != null && mirrorTableName != null && name.length() > mirrorTableName.length()
				&& name.startsWith(mirrorTableName)) {
			return name.substring(mirrorTableName.length());
		}
		return null;
	}

	@Transient
	public Long getMirrorDbId() {
		// Null when no database endpoint is set.
		return mirrorDb != null ? mirrorDb.getId() : null;
	}

	@Transient
	public Long getMirrorFsId() {
		return mirrorFs != null ? mirrorFs.getId() : null;
	}

	@Transient
	public Long getMirrorDbPriorityId() {
		// Prefers the database id. With mirrorDb 5 and mirrorFs 7 the result is 5; with only
		// mirrorFs 7 it is 7.
		return getMirrorDbPriorityId(getMirrorDbId(), getMirrorFsId());
	}

	@Transient
	public MirrorDbEntity getMirrorDbPriority() {
		// Same precedence, returning the entity instead of its id.
		return Optional.ofNullable(getMirrorDb()).orElse(getMirrorFs());
	}

	@Transient
	public Long getMirrorDbIdOfTheTargetEndpoint() {
		// The reverse precedence: with mirrorDb 5 and mirrorFs 7 the result is 7, and with only
		// mirrorDb 5 it is 5.
		return Optional.ofNullable(getMirrorFsId()).orElse(getMirrorDbId());
	}

	public static Long getMirrorDbPriorityId(Long mirrorDbId, Long mirrorFsId) {
		// Returns mirrorFsId when mirrorDbId is null, and null when both are null.
		return Optional.ofNullable(mirrorDbId).orElse(mirrorFsId);
	}

}
