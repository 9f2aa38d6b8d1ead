/*
 * Static JPA metamodel for FormElementEntity. Its string constants are compile-time values:
 * FormElementEntity uses CREATED_AT inside its named-query annotation, so renaming the field means
 * updating the constant too. At startup the persistence provider fills in the volatile attribute
 * and query-reference fields, and subtype metamodels extend this class to inherit them.
 */
package com.lordeTia.domain.dataViewer;

import com.lordeTia.domain.CommonEntity_;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;

@StaticMetamodel(FormElementEntity.class)
public abstract class FormElementEntity_ extends CommonEntity_ {

	public static final String ID = "id";
	public static final String CREATED_AT = "createdAt";
	public static final String COLUMN_NAME = "columnName";
	public static final String POSITION = "position";

	public static final String SYNCHRONIZATION = "synchronization";

	/**
	 * Same text as FormElementEntity.FIND_NEWEST_CREATED_AT, so either constant looks up that
	 * query.
	 */
	public static final String QUERY_FORM_ELEMENT_ENTITY_FIND_NEWEST_CREATED_AT = "FormElementEntity.findNewestCreatedAt";

	public static volatile EntityType<FormElementEntity> class_;

	public static volatile SingularAttribute<FormElementEntity, Long> id;
	public static volatile SingularAttribute<FormElementEntity, LocalDateTime> createdAt;
	public static volatile SingularAttribute<FormElementEntity, String> columnName;
	public static volatile SingularAttribute<FormElementEntity, Integer> position;

	public static volatile SingularAttribute<FormElementEntity, SynchronizationEntity> synchronization;

	/**
	 * Typed handle to the newest-creation-time query; its LocalDateTime type matches MAX over
	 * createdAt.
	 */
	public static volatile TypedQueryReference<LocalDateTime> _FormElementEntity_findNewestCreatedAt_;

}
