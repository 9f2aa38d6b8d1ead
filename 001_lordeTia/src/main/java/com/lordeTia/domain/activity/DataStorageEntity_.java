/*
 * Static JPA metamodel for DataStorageEntity. It holds string names of the entity's attributes and
 * named queries, and volatile static fields that the persistence provider fills with the entity
 * type, attributes and typed query references at startup.
 */
package com.lordeTia.domain.activity;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DataStorageEntity.class)
public abstract class DataStorageEntity_ extends CommonEntity_ {

	public static final String ID = "id";
	public static final String ACTIVITY_LOG = "activityLog";
	public static final String DATA = "data";
	public static final String DATA_AS_STRING = "dataAsString";
	public static final String SYNC_ID = "syncId";
	/**
	 * These must stay equal to the query name constants in DataStorageEntity, or lookups by these
	 * names fail.
	 */
	public static final String QUERY_DATA_STORAGE_ENTITY_SELECT_ORPHANED_ID = "DataStorageEntity.selectOrphanedId";
	public static final String QUERY_DATA_STORAGE_ENTITY_DELETE_BY_SYNC_IDS = "DataStorageEntity.deleteBySyncIds";
	public static final String QUERY_DATA_STORAGE_ENTITY_SELECT_IDS_BY_SYNC_ID = "DataStorageEntity.selectIdsBySyncId";

	
	/**
	 * Null until the persistence provider initializes the metamodel.
	 */
	public static volatile EntityType<DataStorageEntity> class_;

	public static volatile SingularAttribute<DataStorageEntity, Long> id;
	public static volatile SingularAttribute<DataStorageEntity, ActivityLogEntity> activityLog;
	public static volatile SingularAttribute<DataStorageEntity, String> data;
	public static volatile SingularAttribute<DataStorageEntity, String> dataAsString;
	public static volatile SingularAttribute<DataStorageEntity, Long> syncId;
	
	/**
	 * Typed references to the three named queries. The bulk delete has no result type, so its
	 * reference is typed Object.
	 */
	public static volatile TypedQueryReference<Long> _DataStorageEntity_selectOrphanedId_;
	public static volatile TypedQueryReference<Object> _DataStorageEntity_deleteBySyncIds_;
	public static volatile TypedQueryReference<Long> _DataStorageEntity_selectIdsBySyncId_;

}
