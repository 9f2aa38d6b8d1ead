/*
 * Static JPA metamodel for StatsCountEntity. Its string constants give the attribute and
 * named-query names, and the persistence provider fills the volatile static fields at startup so
 * criteria queries and typed query references can use them with types checked at compile time.
 * Until the provider has initialised the persistence unit, these fields are null. Inherited
 * attributes come through CommonEntity_, and this class adds the entity's own six.
 */
package com.lordeTia.domain.stats;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(StatsCountEntity.class)
public abstract class StatsCountEntity_ extends CommonEntity_ {
	
	/**
	 * Each value equals a field name in StatsCountEntity, so renaming a field there without
	 * changing the matching constant breaks string-based paths such as root.get(TYPE).
	 */
	public static final String ID = "id";
	public static final String TYPE = "type";
	public static final String SUBTYPE = "subtype";
	public static final String REFERENCE_ID = "referenceId";
	public static final String COUNT = "count";
	public static final String NUMBER_OF_RECORDS = "numberOfRecords";
	/**
	 * These hold the same strings as the query-name constants in StatsCountEntity.
	 * QUERY_STATS_COUNT_ENTITY_FIND_BY_TYPE names the query that filters by both type and
	 * reference id.
	 */
	public static final String QUERY_STATS_COUNT_ENTITY_FIND_COUNTS_BY_TYPE = "StatsCountEntity.findCountsByType";
	public static final String QUERY_STATS_COUNT_ENTITY_FIND_NUMBERS_BY_TYPE = "StatsCountEntity.findNumbersByType";
	public static final String QUERY_STATS_COUNT_ENTITY_FIND_BY_TYPE = "StatsCountEntity.findByType";

	
	/**
	 * @see com.lordeTia.domain.stats.StatsCountEntity
	 **/
	public static volatile EntityType<StatsCountEntity> class_;
	
	/**
	 * @see com.lordeTia.domain.stats.StatsCountEntity#id
	 **/
	public static volatile SingularAttribute<StatsCountEntity, Long> id;
	
	/**
	 * @see com.lordeTia.domain.stats.StatsCountEntity#type
	 **/
	public static volatile SingularAttribute<StatsCountEntity, StatsCountType> type;
	
	/**
	 * @see com.lordeTia.domain.stats.StatsCountEntity#subtype
	 **/
	public static volatile SingularAttribute<StatsCountEntity, Enum<?>> subtype;
	
	/**
	 * @see com.lordeTia.domain.stats.StatsCountEntity#referenceId
	 **/
	public static volatile SingularAttribute<StatsCountEntity, Long> referenceId;
	
	/**
	 * @see com.lordeTia.domain.stats.StatsCountEntity#count
	 **/
	public static volatile SingularAttribute<StatsCountEntity, Long> count;
	
	/**
	 * @see com.lordeTia.domain.stats.StatsCountEntity#numberOfRecords
	 **/
	public static volatile SingularAttribute<StatsCountEntity, Long> numberOfRecords;

	/**
	 * @see  com.lordeTia.domain.stats.StatsCountEntity.findCountsByType 
	 **/
	public static volatile TypedQueryReference<StatsCountEntity> _StatsCountEntity_findCountsByType_;
	
	/**
	 * @see  com.lordeTia.domain.stats.StatsCountEntity.findNumbersByType 
	 **/
	public static volatile TypedQueryReference<Long> _StatsCountEntity_findNumbersByType_;
	
	/**
	 * @see  com.lordeTia.domain.stats.StatsCountEntity.findByType 
	 **/
	public static volatile TypedQueryReference<StatsCountEntity> _StatsCountEntity_findByType_;
	
}
