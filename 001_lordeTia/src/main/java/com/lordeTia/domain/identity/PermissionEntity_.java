/*
 * JPA static metamodel for PermissionEntity. The string constants name its attributes for
 * string-based queries, and the volatile attribute fields are filled in by the persistence
 * provider when it starts, so they are null before that.
 */
package com.lordeTia.domain.identity;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PermissionEntity.class)
public abstract class PermissionEntity_ extends CommonEntity_ {
	public static final String ID = "id";
	public static final String PERMISSION_NAME = "permissionName";
	
	
	public static volatile EntityType<PermissionEntity> class_;
	public static volatile SingularAttribute<PermissionEntity, Long> id;
	public static volatile SingularAttribute<PermissionEntity, String> permissionName;

}
