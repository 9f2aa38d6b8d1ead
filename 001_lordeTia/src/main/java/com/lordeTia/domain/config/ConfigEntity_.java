/*
 * Static JPA metamodel for ConfigEntity. The string constants name its attributes and its four
 * named queries. The volatile fields, which the persistence provider fills in at startup and which
 * stay null until then, give typed attribute and query references.
 */
package com.lordeTia.domain.config;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ConfigEntity.class)
public abstract class ConfigEntity_ extends CommonEntity_ {
	
	public static final String ID = "id";
	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String COMMENT = "comment";
	/**
	 * Keeps the field's is prefix, unlike the entity's accessors, because under field access
	 * attributes are named after fields.
	 */
	public static final String IS_DEFAULT_VALUE = "isDefaultValue";
	/**
	 * Each QUERY_ string duplicates a name constant in ConfigEntity, so renaming a query means
	 * changing both.
	 */
	public static final String QUERY_CONFIG_FIND_BY_KEY = "config.findByKey";
	public static final String QUERY_CONFIG_FIND_BY_LIKE_VALUE = "config.findByLikeValue";
	public static final String QUERY_CONFIG_FIND_KEYS_AND_VALUES_BY_KEYS = "config.findKeysAndValuesByKeys";
	public static final String QUERY_CONFIG_FIND_ALL_KEYS_AND_VALUES = "config.findAllKeysAndValues";

	public static volatile EntityType<ConfigEntity> class_;
	public static volatile SingularAttribute<ConfigEntity, Long> id;
	public static volatile SingularAttribute<ConfigEntity, String> key;
	public static volatile SingularAttribute<ConfigEntity, String> value;
	public static volatile SingularAttribute<ConfigEntity, String> comment;
	/**
	 * Uses the wrapper Boolean although the field is a primitive boolean, because metamodel
	 * attributes take boxed types.
	 */
	public static volatile SingularAttribute<ConfigEntity, Boolean> isDefaultValue;

	public static volatile TypedQueryReference<ConfigEntity> _config_findByKey_;
	public static volatile TypedQueryReference<ConfigEntity> _config_findByLikeValue_;
	/**
	 * Typed as Object[] rather than the entity because these queries select only key and value, at
	 * index 0 and index 1.
	 */
	public static volatile TypedQueryReference<Object[]> _config_findKeysAndValuesByKeys_;
	public static volatile TypedQueryReference<Object[]> _config_findAllKeysAndValues_;

}
