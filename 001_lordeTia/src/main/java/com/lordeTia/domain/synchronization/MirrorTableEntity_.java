/*
 * Static JPA metamodel for MirrorTableEntity, extending the CommonEntity_ metamodel so that
 * inherited attributes stay reachable. It offers three kinds of handles for type-safe criteria
 * code and query lookups. The string constants give attribute and named-query names. The volatile
 * static fields are left empty in code and are filled in by the JPA provider when the persistence
 * unit starts, so they read as null before then.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.dao.dto.MirrorTableNameAndSyncId;
import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MirrorTableEntity.class)
public abstract class MirrorTableEntity_ extends CommonEntity_ {

	/**
	 * Attribute names as plain strings, for string-based criteria paths; each must match a field
	 * name of MirrorTableEntity exactly.
	 */
	public static final String ID = "id";
	public static final String SYNC = "sync";
	public static final String NAME = "name";
	public static final String TMP_NAME = "tmpName";
	public static final String SHARD_SCHEDULE_SYS_ID = "shardScheduleSysId";

	/**
	 * Named-query identifiers, written as entity name, a dot, then the query name; lookups by
	 * these strings fail if they drift from the names declared for the queries.
	 */
	public static final String QUERY_MIRROR_TABLE_ENTITY_COUNT_BY_NAME_AND_DB_ID = "MirrorTableEntity.countByNameAndDbId";
	public static final String QUERY_MIRROR_TABLE_ENTITY_FIND_ALL_NAMES_AND_SYNC_ID = "MirrorTableEntity.findAllNamesAndSyncId";
	public static final String QUERY_MIRROR_TABLE_ENTITY_DELETE_BY_SYNC_IDS = "MirrorTableEntity.deleteBySyncIds";
	public static final String QUERY_MIRROR_TABLE_ENTITY_CLEAR_TMP_NAME_BY_SYNC_ID = "MirrorTableEntity.clearTmpNameBySyncId";
	public static final String QUERY_MIRROR_TABLE_ENTITY_FIND_BY_SYNC_ID = "MirrorTableEntity.findBySyncId";


	/**
	 * Entity type handle, assigned by the provider at startup.
	 */
	public static volatile EntityType<MirrorTableEntity> class_;

	/**
	 * Typed attribute handles; their second type argument must match the Java type of the mapped
	 * field.
	 */
	public static volatile SingularAttribute<MirrorTableEntity, Long> id;
	public static volatile SingularAttribute<MirrorTableEntity, SynchronizationEntity> sync;
	public static volatile SingularAttribute<MirrorTableEntity, String> name;
	public static volatile SingularAttribute<MirrorTableEntity, String> tmpName;
	public static volatile SingularAttribute<MirrorTableEntity, String> shardScheduleSysId;

	/**
	 * Typed references to the same named queries. The type argument is the result type,
	 * MirrorTableNameAndSyncId for the name and synchronization id projection.
	 */
	public static volatile TypedQueryReference<Long> _MirrorTableEntity_countByNameAndDbId_;
	public static volatile TypedQueryReference<MirrorTableNameAndSyncId> _MirrorTableEntity_findAllNamesAndSyncId_;
	/**
	 * The delete and clear queries return no entity rows, so their references are typed with
	 * Object.
	 */
	public static volatile TypedQueryReference<Object> _MirrorTableEntity_deleteBySyncIds_;
	public static volatile TypedQueryReference<Object> _MirrorTableEntity_clearTmpNameBySyncId_;
	public static volatile TypedQueryReference<MirrorTableEntity> _MirrorTableEntity_findBySyncId_;

}
