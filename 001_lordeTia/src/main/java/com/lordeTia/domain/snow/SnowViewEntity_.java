/*
 * Static JPA metamodel for SnowViewEntity that adds synchronizationType, masterTable and the
 * tables list to the attributes inherited from SnowObjectEntity_. The string constants name those
 * attributes for string-based queries, and the persistence provider fills the static fields at
 * startup.
 */
package com.lordeTia.domain.snow;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SnowViewEntity.class)
public abstract class SnowViewEntity_ extends SnowObjectEntity_ {

	public static final String SYNCHRONIZATION_TYPE = "synchronizationType";
	public static final String MASTER_TABLE = "masterTable";
	public static final String TABLES = "tables";
	public static volatile EntityType<SnowViewEntity> class_;
	public static volatile SingularAttribute<SnowViewEntity, ViewSynchronizationType> synchronizationType;
	public static volatile SingularAttribute<SnowViewEntity, String> masterTable;
	public static volatile ListAttribute<SnowViewEntity, SnowTableEntity> tables;

}
