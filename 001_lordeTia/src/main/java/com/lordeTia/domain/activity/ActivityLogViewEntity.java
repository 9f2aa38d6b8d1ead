package com.lordeTia.domain.activity;

import com.lordeTia.domain.CommonEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.util.Date;

/**
 * With allocationSize 1, every new id reads and updates the ACTIVITY_LOG_VIEW row of
 * SEQUENCE_TABLE_GENERATOR. That costs one extra round trip per insert, and no block of ids is
 * reserved in memory. The generator name must stay unique across the persistence unit.
 */
@Entity(name="activityLogView")
@Table(name = "activityLogView")
@TableGenerator(name = "sequenceGenerator_activityLogView", 
				table = "SEQUENCE_TABLE_GENERATOR", 
				pkColumnName = "SEQ_TABLE_NAME", 
				pkColumnValue = "ACTIVITY_LOG_VIEW", 
				valueColumnName = "SEQ_NEXT_VALUE", 
				initialValue = 1,
				allocationSize = 1)
@SuppressWarnings("deprecation")
public class ActivityLogViewEntity
extends CommonEntity 
implements ActivityLogEntityMethods {

	/**
	 * The ID
	 */
	@Id
	@Column(name = "id")
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_activityLogView")
	private Long id;
	
	/**
	 * The synchronization
	 */
	@ManyToOne
	@JoinColumn(name = "synchronization")
	private SynchronizationEntity synchronization;
	
	/**
	 * Type of activity
	 */
	@Enumerated(EnumType.STRING)
	private ActivityType type;

	/**
	 * User that started this action - for manual initiated actions should be the User account ID.
	 * For automatically initiated actions any more context information would be helpful (if available), 
	 * at least the name of the sla. 
	 */
	private String startedBy;
	
	/**
	 * For scheduled actions the moment when it is scheduled for.
	 */
	private Date scheduledStart;
	
	/**
	 * The start date
	 */
	private Date startDate;
	
	/**
	 * The end date
	 */
	private Date endDate;
	
	/**
	 * The status
	 */
	@Enumerated(EnumType.STRING)
	private ActivityLogStatus status;
	
	/**
	 * The migration status
	 */
	@Enumerated(EnumType.STRING)
	private MigrationStatus migrationStatus;
	
	/** 
	 * Number of records that have been added to the mirror database.
	 */
	private Long insertedCount = 0L;
	
	/** 
	 * Number of records that have been updated at the mirror database. 
	 */
	private Long updatedCount = 0L;
	
	/** 
	 * Number of records that have been deleted from the mirror database. 
	 */
	private Long deletedCount = 0L;

	/**
	 * Total number of objects in snow table that will be synchronized to mirror database.
	 */
	private Long totalToInsert = 0L;
	
	/**
	 * Total number of objects in mirror db that will be synchronized with snow table.
	 */
	private Long totalToUpdate = 0L;
	
	/**
	 * Total number of objects in mirror db that will be deleted as they don't exist in snow table.
	 */
	private Long totalToDelete = 0L;
	
	/**
	 * Total number of records in the instance or in the mirror database (depends)
	 */
	private Long total;
	
	/**
	 * Duration
	 */
	private Long duration;
	
	/**
	 * Related table
	 */
	private String snowtableType;
	
	/**
	 * Are records counted?
	 */
	private Boolean recordsCounted = false;
	
	/**
	 * Total SysIds to download
	 */
	private Long totalKeysForDiff;
	
	/**
	 * Total downloaded SysIds
	 */
	private Long keysForDiffDownloaded;
	
	// Getter/Setter

	public Long getId() {
		// @Id sits on a field, so JPA uses field access and ignores these getters and setters when
		// mapping.
		return id;
	}

	/**
	 * The setter is named setEntityId, not setId. JavaBeans introspection therefore sees id as
	 * read-only, and tools that bind the property id cannot write it.
	 */
	public void setEntityId(Long id) {
		this.id = id;
	}	
	
	/**
	 * ManyToOne fetches eagerly by default, so loading a view row also loads its synchronization.
	 */
	public SynchronizationEntity getSynchronization() {
		return synchronization;
	}

	public void setSynchronization(SynchronizationEntity synchronization) {
		this.synchronization = synchronization;
	}

	/**
	 * Stored as the enum constant name. Renaming or removing a constant leaves existing rows that
	 * no longer map.
	 */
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

	public Date getScheduledStart() {
		return scheduledStart;
	}

	public void setScheduledStart(Date scheduledStart) {
		this.scheduledStart = scheduledStart;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Stored by name. ActivityLogStatus.isFinished treats only SUCCESSFUL, WARNING and FAILED as
	 * finished.
	 */
	public ActivityLogStatus getStatus() {
		return status;
	}	
	
	/**
	 * totalKeysForDiff and keysForDiffDownloaded have no initializer, so they stay null until set.
	 */
	public Long getTotalKeysForDiff() {
		return totalKeysForDiff;
	}

	public void setTotalKeysForDiff(Long totalKeysForDiff) {
		this.totalKeysForDiff = totalKeysForDiff;
	}

	public Long getKeysForDiffDownloaded() {
		return keysForDiffDownloaded;
	}

	public void setKeysForDiffDownloaded(Long keysForDiffDownloaded) {
		this.keysForDiffDownloaded = keysForDiffDownloaded;
	}

	public void setStatus(ActivityLogStatus status) {
		this.status = status;
	}

	public MigrationStatus getMigrationStatus() {
		return migrationStatus;
	}

	public void setMigrationStatus(MigrationStatus migrationStatus) {
		this.migrationStatus = migrationStatus;
	}

	/**
	 * The counters start at 0L on a new instance. A null column in a loaded row still overwrites
	 * the field with null.
	 */
	public Long getInsertedCount() {
		return insertedCount;
	}

	public void setInsertedCount(Long insertedCount) {
		this.insertedCount = insertedCount;
	}

	public Long getUpdatedCount() {
		return updatedCount;
	}

	public void setUpdatedCount(Long updatedCount) {
		this.updatedCount = updatedCount;
	}

	public Long getDeletedCount() {
		return deletedCount;
	}

	public void setDeletedCount(Long deletedCount) {
		this.deletedCount = deletedCount;
	}

	public Long getTotalToInsert() {
		return totalToInsert;
	}

	public void setTotalToInsert(Long totalToInsert) {
		this.totalToInsert = totalToInsert;
	}

	public Long getTotalToUpdate() {
		return totalToUpdate;
	}

	public void setTotalToUpdate(Long totalToUpdate) {
		this.totalToUpdate = totalToUpdate;
	}

	public Long getTotalToDelete() {
		return totalToDelete;
	}

	public void setTotalToDelete(Long totalToDelete) {
		this.totalToDelete = totalToDelete;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	/**
	 * total and duration have no initializer and are not part of ActivityLogEntityMethods, so they
	 * are null unless set.
	 */
	public Long getTotal() {
		return total;
	}

	public void setTotal(Long total) {
		this.total = total;
	}

	public String getSnowtableType() {
		return snowtableType;
	}

	public void setSnowtableType(String snowtableType) {
		this.snowtableType = snowtableType;
	}

	/**
	 * Starts as false on a new instance, but a loaded row can still leave it null.
	 */
	public Boolean getRecordsCounted() {
		return recordsCounted;
	}

	public void setRecordsCounted(Boolean recordsCounted) {
		this.recordsCounted = recordsCounted;
	}
}
