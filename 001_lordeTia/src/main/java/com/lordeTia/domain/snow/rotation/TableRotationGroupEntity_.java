/*
 * JPA static metamodel for the group entity: string constants name its attributes for string-based
 * queries, and the volatile static fields give typed attributes for criteria queries.
 */
package com.lordeTia.domain.snow.rotation;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TableRotationGroupEntity.class)
public abstract class TableRotationGroupEntity_ extends CommonEntity_  {

	public static final String ID = "id";
	public static final String ROTATION_TYPE = "rotationType";
	public static final String SCHEDULES = "schedules";

	/**
	 * These stay null until the persistence provider fills the metamodel at startup.
	 */
	public static volatile EntityType<TableRotationGroupEntity> class_;
	public static volatile SingularAttribute<TableRotationGroupEntity, Long> id;
	public static volatile SingularAttribute<TableRotationGroupEntity, RotationType> rotationType;
	public static volatile ListAttribute<TableRotationGroupEntity, TableRotationScheduleEntity> schedules;
}
