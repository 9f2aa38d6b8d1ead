/*
 * JPA static metamodel for the schedule entity: string constants name its attributes and named
 * query for string-based access, while volatile static fields give typed attributes and a typed
 * reference to the bulk delete query for criteria and query APIs.
 */
package com.lordeTia.domain.snow.rotation;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(TableRotationScheduleEntity.class)
public abstract class TableRotationScheduleEntity_ extends CommonEntity_ {

	public static final String ID = "id";
	public static final String SYS_ID = "sysId";
	public static final String TABLE_NAME = "tableName";
	public static final String VALID_FROM = "validFrom";
	public static final String VALID_TO = "validTo";
	public static final String OFFLINE = "offline";
	public static final String ROTATION_GROUP = "rotationGroup";

	/**
	 * Must equal DELETE_BY_ROTATION_GROUP_IDS on the entity; changing one without the other breaks
	 * lookups by this name.
	 */
	public static final String QUERY_TABLE_ROTATION_SCHEDULE_ENTITY_DELETE_BY_ROTATION_GROUP_IDS = "TableRotationScheduleEntity.deleteByRotationGroupIds";

	/**
	 * All these static fields stay null until the persistence provider fills the metamodel at
	 * startup.
	 */
	public static volatile EntityType<TableRotationScheduleEntity> class_;
	public static volatile SingularAttribute<TableRotationScheduleEntity, Long> id;
	public static volatile SingularAttribute<TableRotationScheduleEntity, String> sysId;
	public static volatile SingularAttribute<TableRotationScheduleEntity, String> tableName;
	public static volatile SingularAttribute<TableRotationScheduleEntity, Date> validFrom;
	public static volatile SingularAttribute<TableRotationScheduleEntity, Date> validTo;
	public static volatile SingularAttribute<TableRotationScheduleEntity, Boolean> offline;
	public static volatile SingularAttribute<TableRotationScheduleEntity, TableRotationGroupEntity> rotationGroup;
	/**
	 * Typed handle to the named bulk delete, set by the provider along with the attributes above.
	 */
	public static volatile TypedQueryReference<Object> _TableRotationScheduleEntity_deleteByRotationGroupIds_;
}
