/*
 * Persists a block of text for one synchronization, kept in the data or dataAsString column and
 * linked to an activity log through that log's activityState. Ids come from a shared
 * sequence-table row. Named queries find storage rows that no activity log references, delete
 * every row of the given synchronizations, and list the ids of one synchronization.
 */
package com.lordeTia.domain.activity;

import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import org.hibernate.annotations.Type;

/**
 * Stores long text data in the database; referenced from activity logs.
 */
@TableGenerator(
	name = "sequenceGenerator_dataStorage", 
	table = "SEQUENCE_TABLE_GENERATOR", 
	pkColumnName = "SEQ_TABLE_NAME", 
	pkColumnValue = "DATA_STORAGE", 
	valueColumnName = "SEQ_NEXT_VALUE",
	initialValue = 1,
	allocationSize = 10
)
@NamedQueries({
	// Covers ids in the half-open range (idLower, idUpper], so consecutive batches do not overlap.
	// A row counts as orphaned only when no activity log references it as either resumeState or
	// activityState.
	@NamedQuery(
		name = DataStorageEntity.SELECT_ORPHANED_IDS, 
		query = "SELECT ds.id FROM dataStorage ds WHERE ds.id > :idLower AND ds.id <= :idUpper AND NOT EXISTS (SELECT a.id FROM activityLog a WHERE a.resumeState = ds) AND NOT EXISTS (SELECT a.id FROM activityLog a WHERE a.activityState = ds)"
	),
	@NamedQuery(
		name = DataStorageEntity.DELETE_BY_SYNC_IDS, 
		query = "DELETE FROM dataStorage ds WHERE syncId IN (:syncIds)"
	),
	@NamedQuery(
	        name = DataStorageEntity.SELECT_IDS_BY_SYNC_ID, 
	        query = "SELECT ds.id FROM dataStorage ds WHERE ds.syncId = :syncId"
	),
})
@Table(name = "dataStorage")
@Entity(name = "dataStorage")
public class DataStorageEntity  extends CommonEntity {
	
	// Names under which the queries above are registered, used to look them up by name.
	public static final String SELECT_ORPHANED_IDS = "DataStorageEntity.selectOrphanedId";
	public static final String DELETE_BY_SYNC_IDS = "DataStorageEntity.deleteBySyncIds";
	public static final String SELECT_IDS_BY_SYNC_ID = "DataStorageEntity.selectIdsBySyncId";
	
	public DataStorageEntity() {
	}
	
	// Ids are drawn from the DATA_STORAGE row of SEQUENCE_TABLE_GENERATOR, reserving blocks of 10,
	// so ids can skip values across restarts.
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_dataStorage")
	private Long id;
	
	@Override
	public Long getId() {
		return id;
	}
	public void setEntityId(Long id) {
		this.id = id;
	}
	
	// Binds the storage to a synchronization by id only; no SynchronizationEntity is loaded or
	// linked.
	public DataStorageEntity(Long syncId) {
		this.syncId = syncId;
	}

	// Inverse side of the link owned by ActivityLogEntity.activityState, so setting it here alone
	// does not change the foreign key. It is loaded lazily. A log pointing here through
	// resumeState does not show up in this field.
	@OneToOne(mappedBy = "activityState", fetch = FetchType.LAZY)
	private ActivityLogEntity activityLog;

    public ActivityLogEntity getActivityLog() {
		return activityLog;
	}
	public void setActivityLog(ActivityLogEntity activityLog) {
		this.activityLog = activityLog;
	}
	
    // The column type is CLOB or VARCHAR depending on JpaLobAnnotationUsage when the type is
    // created.
    @Type(ClobOrVarcharDataType.class)
    private String data;
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	
    // Capped at 65535 characters.
    @Column(length = 65535)
    private String dataAsString;
	public String getDataAsString() {
		return dataAsString;
	}
	public void setDataAsString(String dataAsString) {
		this.dataAsString = dataAsString;
	}
	
	// A plain id rather than an association, so the bulk delete can filter on it directly.
	private Long syncId;
	public Long getSyncId() {
		return syncId;
	}
	public void setSyncId(Long syncId) {
		this.syncId = syncId;
	}
}
