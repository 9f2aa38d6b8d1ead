/*
 * JPA entity for one run of an activity that belongs to a synchronization. It records timing,
 * status, processed counts and planned totals, diff-key download progress and the metadata-change
 * outcome, and it owns two lazily loaded storage rows for resume and activity state. Reporting,
 * retention, neighbour lookup, bulk update and cleanup happen in the named JPQL queries declared
 * on the class, and callers select them through the string constants. The planned totals use the
 * sentinel UNKNOWN_COUNT (-1): setTotalsToUnknownCount writes it, the addTo methods replace it
 * with 0 before adding, and getTotalToUpsert passes it on.
 */
package com.lordeTia.domain.activity;

import com.lordeTia.domain.CommonEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.util.lang.NumberUtils;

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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Transient;

import java.util.Date;
import java.util.Objects;

/**
 * The entity name "activityLog" is the name every JPQL query below uses in FROM. Ids come from the
 * ACTIVITY_LOG row of the shared generator table. With allocationSize 10 the provider reserves ids
 * in blocks of ten, so stored ids rise but can have gaps.
 */
@Entity(name = "activityLog")
@Table(name = "activityLog")
@TableGenerator(name = "sequenceGenerator_activityLog", table = "SEQUENCE_TABLE_GENERATOR", pkColumnName = "SEQ_TABLE_NAME", pkColumnValue = "ACTIVITY_LOG",
		valueColumnName = "SEQ_NEXT_VALUE", initialValue = 1, allocationSize = 10)
@NamedQueries({
		// The first query sums inserted, updated and deleted counts per calendar day of startDate,
		// with both :fromDate and :toDate inclusive. It builds one SynchronizedCountsForDateDto
		// per day, ordered by year, month and day. The constructor expressions in this list need
		// DTO constructors whose parameters match the selected values in number and order.
		@NamedQuery(name = ActivityLogEntity.GET_COUNTS_OF_SYNCHRONIZED_ITEMS_GROUPED_BY_DATE, query = "SELECT NEW com.lordeTia.dto.SynchronizedCountsForDateDto(YEAR(a.startDate), " +
				"MONTH(a.startDate), DAY(a.startDate), SUM(CAST(a.insertedCount AS long)), SUM(CAST(a.updatedCount as long)), SUM(CAST(a.deletedCount as long))) FROM activityLog a " +
				"WHERE (a.startDate >= :fromDate) AND (a.startDate <= :toDate) GROUP BY YEAR(a.startDate), MONTH(a.startDate), DAY(a.startDate) ORDER BY " +
				"YEAR(a.startDate), MONTH(a.startDate), DAY(a.startDate)"),
		@NamedQuery(name = ActivityLogEntity.GET_COUNTS_OF_SYNCHRONIZED_ITEMS_BY_SYN_ID, query = "SELECT NEW com.lordeTia.dto.SynchronizedCountsForDateDto(a.startDate, a.insertedCount, a" +
				".updatedCount, a.deletedCount) FROM activityLog a WHERE a.synchronization.id = (:syncId) ORDER BY startDate DESC, a.id DESC"),
		@NamedQuery(name = ActivityLogEntity.FIND_SUCCESSFUL_OR_WARNING_LOGS_BY_SYNC_IDS, query = "SELECT a FROM activityLog a WHERE a.synchronization.id IN (:syncIds) AND " +
				"(a.status IN (com.lordeTia.domain.activity.ActivityLogStatus.SUCCESSFUL, com.lordeTia.domain.activity.ActivityLogStatus.WARNING) or (a.status = com.lordeTia.domain.activity.ActivityLogStatus.FAILED and (a.metaDataChange = " +
				"com.lordeTia.domain.activity.MetaDataChange.UPDATABLE or a.metaDataChange = com.lordeTia.domain.activity.MetaDataChange.NON_UPDATABLE_CHANGE))) ORDER BY a.startDate DESC, a.id DESC"),
		@NamedQuery(name = ActivityLogEntity.FIND_LAST_SUCCESSFUL_OR_WARNING_LOG_FULL_BACKUP_BY_SYNC_ID, query = "SELECT a FROM activityLog a WHERE a.synchronization.id = (:syncId) AND " +
				"(a.status IN (com.lordeTia.domain.activity.ActivityLogStatus.SUCCESSFUL, com.lordeTia.domain.activity.ActivityLogStatus.WARNING)) and a.backupType = com.lordeTia.domain.activity.BackupType.FULL ORDER BY a.startDate DESC, a.endDate DESC, a.id DESC"),
		@NamedQuery(name = ActivityLogEntity.FIND_FIRST_LOG_NOT_TO_DELETE, query = "SELECT new com.lordeTia.dto.LogToKeep(a.synchronization.id, a" +
				".id, a.startDate) FROM activityLog a WHERE a.startDate >= :startDate AND a.synchronization.id = :syncId ORDER BY a.startDate ASC"),
		@NamedQuery(name = ActivityLogEntity.FIND_SUCCESSFUL_OR_WARNING_NOT_TO_DELETE, query = "SELECT new com.lordeTia.dto.LogToKeep(a.synchronization.id, a.id, a.startDate) FROM activityLog a WHERE a" +
				".status IN (com.lordeTia.domain.activity.ActivityLogStatus.SUCCESSFUL, com.lordeTia.domain.activity.ActivityLogStatus.WARNING) and a.startDate >= :startDate and a.synchronization.id = :syncId ORDER BY a.startDate DESC"),
		@NamedQuery(name = ActivityLogEntity.FIND_LAST_SUCCESSFUL_OR_WARNING_OLD_LOG, query = "SELECT new com.lordeTia.dto.LogToKeep(a.synchronization.id, a.id, a.startDate) FROM activityLog a WHERE a" +
				".status IN (com.lordeTia.domain.activity.ActivityLogStatus.SUCCESSFUL, com.lordeTia.domain.activity.ActivityLogStatus.WARNING) and a.startDate < :startDate and a.synchronization.id = :syncId ORDER BY a.startDate DESC"),
		@NamedQuery(name = ActivityLogEntity.FIND_LAST_FAILED_LOG, query = "SELECT new com.lordeTia.dto.LogToKeep(a.synchronization.id, a.id, a.startDate) FROM activityLog a WHERE a.status = " +
				"com.lordeTia.domain.activity.ActivityLogStatus.FAILED and a.synchronization.id = :syncId ORDER BY a.startDate DESC"),
		@NamedQuery(name = ActivityLogEntity.DELETE_OLDER_LOGS, query = "DELETE FROM activityLog a WHERE a.synchronization.id = :syncId and a.startDate < :startDate"),
		@NamedQuery(name = ActivityLogEntity.SELECT_OLDER_LOGS, query = "SELECT new com.lordeTia.dto.DataStorageIds(a.id, a.resumeState.id, a.activityState.id) FROM activityLog a WHERE a.synchronization.id = " +
				":syncId and a.startDate < :startDate"),
		@NamedQuery(name = ActivityLogEntity.FIND_BY_IDS, query = "SELECT a FROM activityLog a WHERE a.id IN :ids"),
		@NamedQuery(name = ActivityLogEntity.FIND_LOGS_BY_SYN_ID, query = "SELECT a FROM activityLog a WHERE a.synchronization.id = (:synId) ORDER BY a.startDate DESC, a.id DESC"),
		@NamedQuery(name = ActivityLogEntity.GET_COUNT_OF_SYNCHRONIZATION_LOGS, query = "SELECT COUNT(a) FROM activityLog a WHERE a.synchronization.id = (:synId)"),
		@NamedQuery(name = ActivityLogEntity.GET_SYNCHRONIZATION_DURATION_LOGS, query = "SELECT NEW com.lordeTia.dto.SynchronizationDurationDto(a.startDate, a.endDate, a.status) FROM activityLog a WHERE a" +
				".synchronization.id = :syncId ORDER BY a.startDate DESC, a.id DESC"),
		@NamedQuery(name = ActivityLogEntity.FIND_RUNNING_LOGS, query = "SELECT a FROM activityLog a JOIN a.synchronization s WHERE a.status = com.lordeTia.domain.activity.ActivityLogStatus.RUNNING or a" +
				".status = com.lordeTia.domain.activity.ActivityLogStatus.CANCELING or a.status = com.lordeTia.domain.activity.ActivityLogStatus.CLEANING"),
		@NamedQuery(name = ActivityLogEntity.FIND_FAILED, query = "SELECT a FROM activityLog a inner join a.synchronization s WHERE a.status = 'FAILED' ORDER BY a.id DESC"),
		@NamedQuery(name = ActivityLogEntity.FIND_MAX_END_DATE, query = "SELECT MAX(a.endDate) FROM activityLog a"),
		@NamedQuery(name = ActivityLogEntity.UPDATE_CHANGEABLE_FIELDS, query = "UPDATE activityLog a SET endDate = :endDate, latestDateCovered = :latestDateCovered, " +
				"latestDateCoveredFromAggregate = :latestDateCoveredFromAggregate, status = :status, migrationStatus = :migrationStatus, insertedCount = :insertedCount, updatedCount = :updatedCount, deletedCount = :deletedCount, " +
				"totalToInsert = :totalToInsert, totalToUpdate = :totalToUpdate, totalToDelete = :totalToDelete, totalKeysForDiff = :totalKeysForDiff, keysForDiffDownloaded = :keysForDiffDownloaded, cancelRequested = :cancelRequested, " +
				"metaDataChange = :metaDataChange, backupType = :backupType, recordsCounted = :recordsCounted, " +
				"mirrorDbCount = :mirrorDbCount, serviceNowCount = :serviceNowCount, newestEntryDate = :newestEntryDate, schedulerId = :schedulerId  WHERE id = " +
				":id"),
		@NamedQuery(name = ActivityLogEntity.FIND_LAST_FINISHED_FOR_SYNC, query = "SELECT a FROM activityLog a WHERE a.status IN (com.lordeTia.domain.activity.ActivityLogStatus.FAILED, com.lordeTia.domain.activity.ActivityLogStatus.WARNING, com.lordeTia.domain.activity.ActivityLogStatus.SUCCESSFUL) and a.synchronization.id = :syncId ORDER BY a.startDate DESC"),
		@NamedQuery(name = ActivityLogEntity.FIND_LAST_LOGS_IDS, query = "SELECT new com.lordeTia.dto.LogIdAndResumeId(a.id, a.resumeState.id) FROM activityLog a WHERE a.synchronization.id = :syncId ORDER BY a.startDate DESC"),
		@NamedQuery(name = ActivityLogEntity.FIND_PREVIOUS_ID, query = "SELECT a.id FROM activityLog a WHERE a.synchronization.id = :syncId AND a.startDate < (SELECT a1.startDate FROM activityLog a1 WHERE a1.id = :logId) ORDER BY a.startDate DESC"),
		@NamedQuery(name = ActivityLogEntity.FIND_NEXT_ID, query = "SELECT a.id FROM activityLog a WHERE a.synchronization.id = :syncId AND a.startDate > (SELECT a1.startDate FROM activityLog a1 WHERE a1.id = :logId) ORDER BY a.startDate ASC"),
		@NamedQuery(name = ActivityLogEntity.DELETE_BY_SYNC_IDS, query = "DELETE FROM activityLog a WHERE a.synchronization.id IN (:syncIds)"),
		@NamedQuery(name = ActivityLogEntity.DETACH_FROM_SYNC, query = "UPDATE activityLog al SET al.synchronization = null WHERE al.synchronization.id IN(:syncIds) AND al.synchronization IS NOT NULL"),
		@NamedQuery(name = ActivityLogEntity.DELETE_ORPHANED, query = "DELETE FROM activityLog al WHERE al.id > :idLower AND al.id <= :idUpper AND al.synchronization IS NULL"),
		@NamedQuery(name = ActivityLogEntity.DELETE_ORPHANED_WITHIN_ID_BOUNDARY, query = "DELETE FROM activityLog al WHERE al.id > :idLower AND al.id <= :idUpper AND al.synchronization IS NULL"),
		@NamedQuery(name = ActivityLogEntity.DETACH_RESUME_DATA, query= "UPDATE activityLog al SET resumeState = NULL WHERE id IN (:activityLogIds) AND synchronization IS NOT NULL")
})
public class ActivityLogEntity extends CommonEntity implements ActivityLogEntityMethods {
	// The registered name starts with "ActivityLog." and not with "ActivityLogEntity." as the
	// others do, so code must always go through this constant and never retype the name.
	public static final String GET_COUNTS_OF_SYNCHRONIZED_ITEMS_GROUPED_BY_DATE = "ActivityLog" +
			".getCountsOfSynchronizedItemsGroupedByDate";
	public static final String GET_COUNTS_OF_SYNCHRONIZED_ITEMS_BY_SYN_ID = "ActivityLogEntity.getSynchronizedItemsBySynId";
	// The query takes a collection of sync ids. Besides SUCCESSFUL and WARNING runs it also
	// returns FAILED runs whose metaDataChange is UPDATABLE or NON_UPDATABLE_CHANGE. Results are
	// newest first, and id breaks ties on equal startDate.
	public static final String FIND_SUCCESSFUL_OR_WARNING_LOGS_BY_SYNC_IDS = "ActivityLogEntity.findSuccessfulOrWarningLogsBySyncIds";
	// The query keeps only FULL backups that ended SUCCESSFUL or WARNING. It orders by startDate,
	// then endDate, then id, all descending, so the first row is the latest such run even when
	// start dates are equal.
	public static final String FIND_LAST_SUCCESSFUL_OR_WARNING_LOG_FULL_BACKUP_BY_SYNC_ID = "ActivityLogEntity.findLastSuccessfulOrWarningLogsFullBackupBySyncId";
	// The query ascends by startDate from :startDate inclusive, so the first row is the oldest log
	// of the sync that falls inside the kept window.
	public static final String FIND_FIRST_LOG_NOT_TO_DELETE = "ActivityLogEntity.findFirstLogNotToDelete";
	// Among logs at or after :startDate, this returns only SUCCESSFUL or WARNING runs, newest
	// first.
	public static final String FIND_SUCCESSFUL_OR_WARNING_NOT_TO_DELETE = "ActivityLogEntity.findSuccessfulOrWarningLogNotToDelete";
	// The comparison is strict (< :startDate), so this finds the newest SUCCESSFUL or WARNING run
	// that lies before the cutoff, not inside the kept window.
	public static final String FIND_LAST_SUCCESSFUL_OR_WARNING_OLD_LOG = "ActivityLogEntity.findSuccessfulOrWarningOldLog";
	// Results are newest FAILED run first and carry no date bound.
	public static final String FIND_LAST_FAILED_LOG = "ActivityLogEntity.findLastFailedLog";
	// The query does not order rows. It returns the single MAX(endDate) over all logs of every
	// sync, and this is null when no log has an end date.
	public static final String FIND_MAX_END_DATE = "ActivityLogEntity.findAllOrderByEndDate";
	// This query and GET_COUNT_OF_SYNCHRONIZATION_LOGS bind the parameter as :synId, while most
	// other queries here use :syncId, so the wrong name fails when it is set.
	public static final String FIND_LOGS_BY_SYN_ID = "ActivityLogEntity.findLogsBySynId";
	public static final String GET_COUNT_OF_SYNCHRONIZATION_LOGS = "ActivityLogEntity.getCountOfSynchronizationLogs";
	// The query selects start, end and status per run of one sync, newest first with id as
	// tie-break, for duration reporting.
	public static final String GET_SYNCHRONIZATION_DURATION_LOGS = "ActivityLogEntity.getDurationOfSynchronization";
	// The inner JOIN on synchronization leaves out logs already detached from their sync. The
	// query matches RUNNING, CANCELING or CLEANING with no sync filter.
	public static final String FIND_RUNNING_LOGS = "ActivityLogEntity.findRunningSynchronizationLogs";
	// The status is compared to the literal 'FAILED', which matches the STRING mapping of the
	// status field. The inner join again skips detached logs, and higher ids come first.
	public static final String FIND_FAILED = "ActivityLogEntity.findFailed";
	public static final String FIND_BY_IDS = "ActivityLogEntity.findByIds";
	// As a JPQL bulk delete this runs no entity cascades or orphan removal, so the
	// DataStorageEntity rows of the deleted logs are not removed by it. SELECT_OLDER_LOGS uses the
	// same WHERE clause and returns those log, resume and activity storage ids.
	public static final String DELETE_OLDER_LOGS = "ActivityLogEntity.deleteOlderLogs";
	public static final String SELECT_OLDER_LOGS = "ActivityLogEntity.selectOlderLogs";
	// The bulk update overwrites each listed column for one id, so every parameter must be bound,
	// including ones that did not change. It does not touch type, startedBy, scheduledStart,
	// startDate, synchronization, totalToDeleteFromArchive or either storage reference. Being a
	// bulk update, it writes to the database without refreshing any managed instance of the same
	// row.
	public static final String UPDATE_CHANGEABLE_FIELDS = "ActivityLogEntity.updateChangeableFields";
	// Only finished states count here (FAILED, WARNING or SUCCESSFUL), so RUNNING, CANCELING and
	// CLEANING logs are skipped. The newest start comes first.
	public static final String FIND_LAST_FINISHED_FOR_SYNC = "ActivityLogEntity.findLastFinishedForSync";
	public static final String FIND_LAST_LOGS_IDS = "ActivityLogEntity.findLastLogsIds";
	// The subquery reads the startDate of :logId. The strict < here and the > in FIND_NEXT_ID skip
	// logs with exactly the same startDate. Ordering puts the nearest neighbour first in both
	// directions.
	public static final String FIND_PREVIOUS_ID = "ActivityLogEntity.findPreviousId";
	public static final String FIND_NEXT_ID = "ActivityLogEntity.findNextId";
	public static final String DELETE_BY_SYNC_IDS = "ActivityLogEntity.deleteBySyncIds";
	// Setting synchronization to null leaves the logs as orphans with no sync. The DELETE_ORPHANED
	// queries then remove them in id batches.
	public static final String DETACH_FROM_SYNC = "ActivityLogEntity.detachFromSync";
	// The id range is half-open, (idLower, idUpper], so consecutive batches such as 0–1000 and
	// 1000–2000 neither overlap nor skip id 1000. Both orphan-delete names hold the same query
	// text.
	public static final String DELETE_ORPHANED = "ActivityLogEntity.deleteOrphaned";
	public static final String DELETE_ORPHANED_WITHIN_ID_BOUNDARY = "ActivityLogEntity.deleteOrphanedWithinIdBoundary";
	// The update only clears the resumeState foreign key, and only on logs still attached to a
	// sync. As a bulk update it triggers no orphan removal of the referenced storage row.
	public static final String DETACH_RESUME_DATA = "ActivityLogEntity.detachResumeData";
	// -1 marks a planned total that is not known. It is never summed as a real value by
	// addToTotalToInsert, addToTotalToUpdate or getTotalToUpsert.
	public static final long UNKNOWN_COUNT = -1;

	// The table generator assigns the id on persist, and setEntityId can set it directly.
	@Id
	@Column(name = "id")
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_activityLog")
	private Long id;

	// This reference can become null through DETACH_FROM_SYNC, and several queries exclude such
	// rows by inner join or by comparing the sync id.
	@ManyToOne
	@JoinColumn(name = "synchronization")
	private SynchronizationEntity synchronization;

	@Enumerated(EnumType.STRING)
	private ActivityType type;

	private String startedBy;
	private Date scheduledStart;
	private Date startDate;
	private Date endDate;

	// The status is stored by constant name, so the queries that match status names depend on
	// those names, and renaming a constant leaves existing rows unmatched.
	@Enumerated(EnumType.STRING)
	private ActivityLogStatus status;

	@Enumerated(EnumType.STRING)
	private MigrationStatus migrationStatus;

	// These are achieved counts and start at 0 on new instances. They can still become null
	// through the setters, so getNumberOfProcessedRecords treats null as 0.
	private Long insertedCount = 0L;
	private Long updatedCount = 0L;
	private Long deletedCount = 0L;

	// These are planned totals. They start at 0, but setTotalsToUnknownCount can set them to
	// UNKNOWN_COUNT.
	private Long totalToInsert = 0L;
	private Long totalToUpdate = 0L;
	private Long totalToDelete = 0L;

	// This field is not part of UPDATE_CHANGEABLE_FIELDS, and its getter and setter both turn null
	// into 0.
	private Long totalToDeleteFromArchive = 0L;

	// Null means the key total has not been set. addKeysForDiffDownloaded starts the downloaded
	// counter from 0 on its first call.
	private Long totalKeysForDiff = null;

	private Long keysForDiffDownloaded = null;

	// The deprecated latestDateCovered accessors and the next-incremental-start accessors all read
	// and write this one field.
	private Date latestDateCovered;
	// When this flag is true, getNextIncrementalStart returns latestDateCovered even if that date
	// is null.
	private Boolean latestDateCoveredFromAggregate = false;

	private Boolean cancelRequested = false;

	// The default NONE means no metadata change. isMetaDataChanged treats null the same as NONE.
	@Enumerated(EnumType.STRING)
	private MetaDataChange metaDataChange = MetaDataChange.NONE;

	@Enumerated(EnumType.STRING)
	private BackupType backupType;

	private Boolean recordsCounted = false;

	// Both storage references load lazily. They are persisted and removed together with the log
	// through the entity manager, and orphanRemoval deletes the old storage row when a managed
	// log's reference is replaced or cleared.
	@OneToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, orphanRemoval = true)
	@JoinColumn(name = "resumeDataStorage_id")
	private DataStorageEntity resumeState;
	@OneToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, orphanRemoval = true)
	@JoinColumn(name = "activityDataStorage_id")
	private DataStorageEntity activityState;
	// These stay null until a comparison count or the newest entry date is recorded.
	private Long mirrorDbCount = null;
	private Long serviceNowCount = null;
	private Date newestEntryDate = null;

	@Column(name = "scheduler_id")
	private Long schedulerId = null;

	@Override
	public Long getId() {
		return this.id;
	}

	public void setEntityId(Long id) {
		this.id = id;
	}

	public SynchronizationEntity getSynchronization() {
		return this.synchronization;
	}

	public void setSynchronization(SynchronizationEntity synchronization) {
		this.synchronization = synchronization;
	}

	public ActivityType getType() {
		return type;
	}

	public void setType(ActivityType type) {
		this.type = type;
	}

	public String getStartedBy() {
		return startedBy;
	}

	public void setStartedBy(String startedBy) {
		this.startedBy = startedBy;
	}

	@Override
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	@Override
	public Date getEndDate() {
		return this.endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	@Override
	public ActivityLogStatus getStatus() {
		return this.status;
	}

	public void setStatus(ActivityLogStatus status) {
		this.status = status;
	}

	@Override
	public Long getInsertedCount() {
		return this.insertedCount;
	}

	public void setInsertedCount(Long insertedCount) {
		this.insertedCount = insertedCount;
	}

	@Override
	public Long getUpdatedCount() {
		return this.updatedCount;
	}

	public void setUpdatedCount(Long updatedCount) {
		this.updatedCount = updatedCount;
	}

	@Override
	public Long getDeletedCount() {
		return this.deletedCount;
	}

	public void setDeletedCount(Long deletedCount) {
		this.deletedCount = deletedCount;
	}

	@Override
	public Long getTotalToInsert() {
		return this.totalToInsert;
	}

	public void setTotalToInsert(Long totalToInsert) {
		this.totalToInsert = totalToInsert;
	}

	@Transient
	public void addToTotalToInsert(Long totalToInsert) {
		// Adding null or UNKNOWN_COUNT is ignored, so an unknown part never turns a known total
		// back into -1.
		if (totalToInsert == null || totalToInsert == UNKNOWN_COUNT) {
			return;
		}

		// The sentinel is reset to 0 before adding so it is not summed as a value. For example, a
		// total of -1 plus 5 gives 5, not 4.
		if (Objects.equals(this.totalToInsert, UNKNOWN_COUNT)) {
			this.totalToInsert = 0L;
		}

		// this.totalToInsert can be null at this point after setTotalToInsert(null), so the
		// null-tolerant helper does the sum.
		this.totalToInsert = NumberUtils.nullSafeLongAdd(this.totalToInsert, totalToInsert);
	}

	@Override
	public Long getTotalToUpdate() {
		return this.totalToUpdate;
	}

	public void setTotalToUpdate(Long totalToUpdate) {
		this.totalToUpdate = totalToUpdate;
	}

	public void addToTotalToUpdate(Long totalToUpdate) {
		// The same rules apply as in addToTotalToInsert: null or -1 input is ignored, and a stored
		// -1 becomes 0 before adding.
		if (totalToUpdate == null || totalToUpdate == UNKNOWN_COUNT) {
			return;
		}

		if (Objects.equals(this.totalToUpdate, UNKNOWN_COUNT)) {
			this.totalToUpdate = 0L;
		}

		this.totalToUpdate = NumberUtils.nullSafeLongAdd(this.totalToUpdate, totalToUpdate);
	}

	@Override
	public Long getTotalToDelete() {
		return this.totalToDelete;
	}

	public void setTotalToDelete(Long totalToDelete) {
		this.totalToDelete = totalToDelete;
	}

	// This records a deletion whose planned and achieved counts are equal, setting both to the
	// same value.
	public void setDeletedCountAndTotalToDelete(Long count) {
		setDeletedCount(count);
		setTotalToDelete(count);
	}

	public MigrationStatus getMigrationStatus() {
		return migrationStatus;
	}

	public void setMigrationStatus(MigrationStatus migrationStatus) {
		this.migrationStatus = migrationStatus;
	}

	public Date getScheduledStart() {
		return scheduledStart;
	}

	public void setScheduledStart(Date scheduledStart) {
		this.scheduledStart = scheduledStart;
	}

	/**
	 * @return latest date covered within synchronized scope, be it full or incremental
	 */
	@Deprecated
	public Date getLatestDateCovered() {
		return latestDateCovered;
	}

	@Transient
	public Date getNextIncrementalStartDateRaw() {
		return this.latestDateCovered;
	}

	/**
	 * sets the latest date covered within synchronized scope, be it full or incremental
	 */
	@Deprecated
	public void setLatestDateCovered(Date lastRecordProcessed) {
		this.latestDateCovered = lastRecordProcessed;
	}

	@Transient
	public void setNextIncrementalStartDate(Date date) {
		this.latestDateCovered = date;
	}

	public Boolean getLatestDateCoveredFromAggregate() {
		return latestDateCoveredFromAggregate;
	}

	public void setLatestDateCoveredFromAggregate(Boolean latestDateCoveredFromAggregate) {
		this.latestDateCoveredFromAggregate = latestDateCoveredFromAggregate;
	}

	@Override
	public Long getTotalKeysForDiff() {
		return this.totalKeysForDiff;
	}

	public void setTotalKeysForDiff(Long totalKeysForDiff) {
		this.totalKeysForDiff = totalKeysForDiff;
	}

	@Override
	public Long getKeysForDiffDownloaded() {
		return keysForDiffDownloaded;
	}

	public void setKeysForDiffDownloaded(Long keysForDiffDownloaded) {
		this.keysForDiffDownloaded = keysForDiffDownloaded;
	}

	public void addKeysForDiffDownloaded(Long keysForDiffDownloadedToAdd) {
		// The running total becomes 0 even when the addend is null, so after any call it is never
		// null.
		if (this.keysForDiffDownloaded == null) {
			this.keysForDiffDownloaded = 0L;
		}

		if (keysForDiffDownloadedToAdd == null) {
			return;
		}

		this.keysForDiffDownloaded = this.keysForDiffDownloaded + keysForDiffDownloadedToAdd;
	}

	public Boolean getCancelRequested() {
		return cancelRequested;
	}

	public void setCancelRequested(Boolean cancelRequested) {
		this.cancelRequested = cancelRequested;
	}

	public MetaDataChange getMetaDataChange() {
		return metaDataChange;
	}

	@Transient
	public boolean isMetaDataChanged() {
		// Both null and NONE count as unchanged, and any other constant counts as a change.
		return metaDataChange != null && metaDataChange != MetaDataChange.NONE;
	}

	@Transient
	public boolean hadNonUpdatableMetaDataChange() {
		// Only NON_UPDATABLE_CHANGE counts here. UPDATABLE returns false.
		return metaDataChange == MetaDataChange.NON_UPDATABLE_CHANGE;
	}

	public void setMetaDataChanged(MetaDataChange metaDataChange) {
		this.metaDataChange = metaDataChange;
	}

	public BackupType getBackupType() {
		return backupType;
	}

	public void setBackupType(BackupType backupType) {
		this.backupType = backupType;
	}

	@Transient
	public boolean wasSuccessful() {
		// WARNING does not count as successful here, although several queries group it with
		// SUCCESSFUL.
		return this.status == ActivityLogStatus.SUCCESSFUL;
	}

	/**
	 * @return 0 if the start or end date is unknown
	 */
	@Transient
	public long getDurationInMilliseconds() {
		// The result is end minus start and is negative if endDate lies before startDate. For
		// example, a start at 10:00:00 and an end at 10:00:30 give 30000.
		long duration;
		if (startDate != null && endDate != null) {
			duration = endDate.getTime() - startDate.getTime();
		}
		else {
			duration = 0L;
		}

		return duration;
	}

	@Transient
	public long getNumberOfProcessedRecords() {
		// The non-null achieved counts are summed. For example, 3 inserted, null updated and 2
		// deleted give 5.
		long sum = 0L;
		if (insertedCount != null) {
			sum += insertedCount;
		}
		if (updatedCount != null) {
			sum += updatedCount;
		}
		if (deletedCount != null) {
			sum += deletedCount;
		}

		return sum;
	}

	@Transient
	public Long getTotalToUpsert() {
		// If either part is null or -1 the result is -1. For example, 4 and 6 give 10, while 4 and
		// -1 give -1. totalToDelete is not included.
		if (totalToInsert == null || totalToUpdate == null || totalToInsert == UNKNOWN_COUNT || totalToUpdate == UNKNOWN_COUNT) {
			return UNKNOWN_COUNT;
		}

		return totalToInsert + totalToUpdate;
	}

	@Transient
	public void setTotalsToUnknownCount() {
		// This marks all three totals unknown. A later addToTotalToInsert or addToTotalToUpdate
		// then starts that total from 0.
		setTotalToInsert(UNKNOWN_COUNT);
		setTotalToUpdate(UNKNOWN_COUNT);
		setTotalToDelete(UNKNOWN_COUNT);
	}

	/**
	 * @return latestDateCovered if it came from an aggregate or is known, otherwise scheduledStart
	 */
	@Transient
	public Date getNextIncrementalStart() {
		Date nextIncrementalStart;
		// latestDateCovered is used when it is non-null or when the aggregate flag is true.
		// scheduledStart is used only when neither holds. With the flag true and no date, the
		// result is null rather than scheduledStart.
		if ((latestDateCoveredFromAggregate != null && latestDateCoveredFromAggregate) || latestDateCovered != null) {
			nextIncrementalStart = latestDateCovered;
		}
		else {
			nextIncrementalStart = scheduledStart;
		}

		return nextIncrementalStart;
	}

	@Override
	public Boolean getRecordsCounted() {
		return recordsCounted;
	}

	public void setRecordsCounted(Boolean recordsCounted) {
		this.recordsCounted = recordsCounted;
	}

	public Long getTotalToDeleteFromArchive() {
		// The field itself is replaced with 0, not only the returned value, so a managed entity
		// read through this getter now holds 0.
		if (totalToDeleteFromArchive == null) {
			totalToDeleteFromArchive = 0L;
		}

		return totalToDeleteFromArchive;
	}

	public void setTotalToDeleteFromArchive(Long totalToDeleteFromArchive) {
		// A null argument is stored as 0, which keeps this field non-null once the setter has run.
		this.totalToDeleteFromArchive = Objects.requireNonNullElse(totalToDeleteFromArchive, 0L);
	}

	public DataStorageEntity getResumeState() {
		return resumeState;
	}

	public void setResumeState(DataStorageEntity resumeState) {
		this.resumeState = resumeState;
	}

	public DataStorageEntity getActivityState() {
		return activityState;
	}

	public void setActivityState(DataStorageEntity activityState) {
		this.activityState = activityState;
	}

	public Long getMirrorDbCount() {
		return mirrorDbCount;
	}

	public void setMirrorDbCount(Long mirrorDbCount) {
		this.mirrorDbCount = mirrorDbCount;
	}

	public Long getServiceNowCount() {
		return serviceNowCount;
	}

	public void setServiceNowCount(Long serviceNowCount) {
		this.serviceNowCount = serviceNowCount;
	}

	public Date getNewestEntryDate() {
		return newestEntryDate;
	}

	public void setNewestEntryDate(Date newestEntry) {
		newestEntryDate = newestEntry;
	}

	public Long getSchedulerId() {
		return schedulerId;
	}

	public void setSchedulerId(Long schedulerId) {
		this.schedulerId = schedulerId;
	}
}
