/*
 * Gives the JPA static metamodel for SnowColumnEntity. The String constants name the entity's
 * attributes and named queries for use in annotations and string-based queries; SnowIndexEntity's
 * mappedBy, for example, uses INDEXES. Because of @StaticMetamodel, the JPA provider fills the
 * volatile static fields when the persistence unit starts, giving typed handles for Criteria
 * queries. Until then every such field is null.
 */
package com.lordeTia.domain.snow;

import com.lordeTia.domain.CommonEntity_;
import com.lordeTia.domain.dataViewer.ChoiceValueEntity;
import com.lordeTia.domain.synchronization.ColumnMappingEntity;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * The provider fills a field only when its name and type match an attribute of SnowColumnEntity,
 * so renaming an entity field requires renaming the matching field here.
 */
@StaticMetamodel(SnowColumnEntity.class)
public abstract class SnowColumnEntity_  extends CommonEntity_   {
	/**
	 * Each value must equal the entity attribute name exactly. INDEXES is used as mappedBy in
	 * SnowIndexEntity, so a mismatch there breaks that mapping.
	 */
	public static final String ID = "id";
	public static final String SYS_ID = "sysId";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String LENGTH = "length";
	public static final String COLUMN_MAPPING = "columnMapping";
	public static final String COLUMN_MAPPING_DISPLAY_VALUE = "columnMappingDisplayValue";
	public static final String IS_REFERENCE_COLUMN = "isReferenceColumn";
	public static final String IS_ARRAY_TYPE = "isArrayType";
	public static final String INDEXES = "indexes";
	public static final String CHOICE_VALUES = "choiceValues";
	public static final String COLUMN_LABEL = "columnLabel";
	public static final String REFERENCE = "reference";
	public static final String CHOICE = "choice";
	public static final String IS_FORM_TITLE_COLUMN = "isFormTitleColumn";
	public static final String DV_TYPE = "dvType";
	public static final String DV_LENGTH = "dvLength";
	public static final String DV_IS_ARRAY_TYPE = "dvIsArrayType";
	/**
	 * Named-query identifiers. The _SnowColumnEntity_..._ TypedQueryReference fields below are the
	 * typed handles for these same queries.
	 */
	public static final String QUERY_SNOW_COLUMN_ENTITY_FIND_IDS_COLUMNS = "SnowColumnEntity.findIdsColumns";
	public static final String QUERY_SNOW_COLUMN_ENTITY_FIND_IDS_COLUMNS_TO_EXCLUDE = "SnowColumnEntity.findIdsColumnsToExclude";
	public static final String QUERY_SNOW_COLUMN_ENTITY_FIND_IDS_LATEST_COLUMNS = "SnowColumnEntity.findIdsLatestColumns";
	public static final String QUERY_SNOW_COLUMN_ENTITY_REMOVE_REFERENCE_TO_COLUMN_MAPPINGS = "SnowColumnEntity.removeReferenceToColumnMappings";


	/**
	 * volatile, because the provider writes these fields once at startup and other threads read
	 * them afterwards.
	 */
	public static volatile EntityType<SnowColumnEntity> class_;
	public static volatile SingularAttribute<SnowColumnEntity, Long> id;
	public static volatile SingularAttribute<SnowColumnEntity, String> sysId;
	public static volatile SingularAttribute<SnowColumnEntity, String> name;
	public static volatile SingularAttribute<SnowColumnEntity, String> type;
	public static volatile SingularAttribute<SnowColumnEntity, Integer> length;
	public static volatile SingularAttribute<SnowColumnEntity, ColumnMappingEntity> columnMapping;
	public static volatile SingularAttribute<SnowColumnEntity, ColumnMappingEntity> columnMappingDisplayValue;
	public static volatile SingularAttribute<SnowColumnEntity, Boolean> isReferenceColumn;
	public static volatile SingularAttribute<SnowColumnEntity, Boolean> isArrayType;
	/**
	 * indexes and choiceValues are list-valued attributes, so they are ListAttribute rather than
	 * SingularAttribute.
	 */
	public static volatile ListAttribute<SnowColumnEntity, SnowIndexEntity> indexes;
	public static volatile ListAttribute<SnowColumnEntity, ChoiceValueEntity> choiceValues;
	public static volatile SingularAttribute<SnowColumnEntity, String> columnLabel;
	public static volatile SingularAttribute<SnowColumnEntity, String> reference;
	public static volatile SingularAttribute<SnowColumnEntity, Integer> choice;
	public static volatile SingularAttribute<SnowColumnEntity, Boolean> isFormTitleColumn;
	public static volatile SingularAttribute<SnowColumnEntity, String> dvType;
	public static volatile SingularAttribute<SnowColumnEntity, Integer> dvLength;
	public static volatile SingularAttribute<SnowColumnEntity, Boolean> dvIsArrayType;
	/**
	 * The three find queries return rows as Object[]. The remove query is typed Object.
	 */
	public static volatile TypedQueryReference<Object[]> _SnowColumnEntity_findIdsColumns_;
	public static volatile TypedQueryReference<Object[]> _SnowColumnEntity_findIdsColumnsToExclude_;
	public static volatile TypedQueryReference<Object[]> _SnowColumnEntity_findIdsLatestColumns_;
	public static volatile TypedQueryReference<Object> _SnowColumnEntity_removeReferenceToColumnMappings_;
}
