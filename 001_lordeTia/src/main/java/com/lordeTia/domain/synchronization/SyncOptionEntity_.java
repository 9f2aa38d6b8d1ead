/*
 * Static metamodel for SyncOptionEntity. The persistence provider fills the volatile fields when
 * the persistence unit starts, so they read null before that. Criteria queries use them as
 * type-checked attribute paths. The string constants carry the same attribute and query names for
 * string-based APIs.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SyncOptionEntity.class)
public abstract class SyncOptionEntity_ extends CommonEntity_ {

	public static volatile EntityType<SyncOptionEntity> class_;

	public static volatile SingularAttribute<SyncOptionEntity, Long> id;
	public static volatile SingularAttribute<SyncOptionEntity, String> key;
	public static volatile SingularAttribute<SyncOptionEntity, String> value;
	public static volatile SingularAttribute<SyncOptionEntity, Boolean> useSystemValue;
	public static volatile SingularAttribute<SyncOptionEntity, SynchronizationEntity> sync;

	public static final String ID = "id";
	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String USE_SYSTEM_VALUE = "useSystemValue";
	public static final String SYNC = "sync";
	/**
	 * Same value as SyncOptionEntity.DELETE_BY_SYNC_IDS; the reference below is typed Object
	 * because a delete returns no rows.
	 */
	public static final String QUERY_SYNC_OPTION_ENTITY_DELETE_BY_SYNC_IDS = "SyncOptionEntity.deleteBySyncIds";
	// Named Queries
	public static volatile TypedQueryReference<Object> _SyncOptionEntity_deleteBySyncIds_;

}
