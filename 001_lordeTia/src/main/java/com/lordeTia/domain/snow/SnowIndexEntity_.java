/*
 * Static JPA metamodel for SnowIndexEntity, used by criteria queries and named-query lookups. The
 * string constants give the attribute names and the named query name as plain text, and the
 * persistence provider fills the volatile static fields when the persistence unit starts.
 */
package com.lordeTia.domain.snow;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SnowIndexEntity.class)
public abstract class SnowIndexEntity_ extends CommonEntity_ {

	public static final String ID = "id";
	public static final String COLUMNS = "columns";
	public static final String QUERY_SNOW_INDEX_FIND_INDEX_IDS_BY_COLUMN_IDS = "SnowIndex.findIndexIdsByColumnIds";
	public static volatile EntityType<SnowIndexEntity> class_;
	public static volatile SingularAttribute<SnowIndexEntity, Long> id;
	public static volatile ListAttribute<SnowIndexEntity, SnowColumnEntity> columns;
	public static volatile TypedQueryReference<Long> _SnowIndex_findIndexIdsByColumnIds_;

}
