/*
 * Static JPA metamodel for SnowObjectEntity. The string constants repeat the attribute names and
 * the four named query names declared on the entity, so they must stay equal to those. The
 * persistence provider fills the volatile static attribute and query reference fields at startup,
 * and subclass metamodels extend this class to add their own attributes.
 */
package com.lordeTia.domain.snow;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SnowObjectEntity.class)
public abstract class SnowObjectEntity_ extends CommonEntity_ {

	public static final String ID = "id";
	public static final String SYS_ID = "sysId";
	public static final String NAME = "name";
	public static final String USER_QUERY_ENTITY = "userQueryEntity";
	public static final String COLUMNS = "columns";
	public static final String EXCLUDED_COLUMNS = "excludedColumns";
	public static final String LATEST_COLUMNS = "latestColumns";
	public static final String DATA_FORMAT = "dataFormat";
	public static final String QUERY_SNOW_OBJECT_ENTITY_FIND_BY_SYS_ID = "SnowObjectEntity.findBySysId";
	public static final String QUERY_SNOW_OBJECT_ENTITY_FIND_BY_NAME = "SnowObjectEntity.findByName";
	public static final String QUERY_SNOW_OBJECT_ENTITY_FIND_IDS_OF_COLUMNS_TO_SYNC = "SnowObjectEntity.findIdsOfColumnsToSync";
	public static final String QUERY_SNOW_OBJECT_ENTITY_COUNT_COLUMNS_TO_SYNC = "SnowObjectEntity.countColumnsToSync";
	public static volatile EntityType<SnowObjectEntity> class_;
	public static volatile SingularAttribute<SnowObjectEntity, Long> id;
	public static volatile SingularAttribute<SnowObjectEntity, String> sysId;
	public static volatile SingularAttribute<SnowObjectEntity, String> name;
	public static volatile SingularAttribute<SnowObjectEntity, UserQueryEntity> userQueryEntity;
	public static volatile ListAttribute<SnowObjectEntity, SnowColumnEntity> columns;
	public static volatile ListAttribute<SnowObjectEntity, SnowColumnEntity> excludedColumns;
	public static volatile ListAttribute<SnowObjectEntity, SnowColumnEntity> latestColumns;
	public static volatile SingularAttribute<SnowObjectEntity, DataFormat> dataFormat;
	/**
	 * Typed references that let a caller run a named query with its result type already fixed,
	 * instead of looking the query up by name.
	 */
	public static volatile TypedQueryReference<SnowObjectEntity> _SnowObjectEntity_findBySysId_;
	public static volatile TypedQueryReference<SnowObjectEntity> _SnowObjectEntity_findByName_;
	/**
	 * Typed Long because its query selects the ids of the columns.
	 */
	public static volatile TypedQueryReference<Long> _SnowObjectEntity_findIdsOfColumnsToSync_;
	/**
	 * Typed Long because a JPQL COUNT expression returns a Long.
	 */
	public static volatile TypedQueryReference<Long> _SnowObjectEntity_countColumnsToSync_;

}
