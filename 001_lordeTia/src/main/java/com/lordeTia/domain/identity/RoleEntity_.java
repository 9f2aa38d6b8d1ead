/*
 * JPA static metamodel for RoleEntity, used to build type-checked criteria queries. The provider
 * fills the volatile fields at startup; the string constants give attribute names and the
 * named-query name for code that works with strings.
 */
package com.lordeTia.domain.identity;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RoleEntity.class)
public abstract class RoleEntity_ extends CommonEntity_ {
	public static final String ID = "id";
	public static final String ROLE_NAME = "roleName";
	public static final String PERMISSIONS = "permissions";
	/**
	 * Must equal RoleEntity.FIND_ROLE_BY_NAMES_QUERY, or lookups by this constant find no query.
	 */
	public static final String QUERY_ROLE_FIND_ROLE_BY_NAMES = "role.findRoleByNames";

	public static volatile EntityType<RoleEntity> class_;
	public static volatile SingularAttribute<RoleEntity, Long> id;
	public static volatile SingularAttribute<RoleEntity, String> roleName;
	public static volatile CollectionAttribute<RoleEntity, PermissionEntity> permissions;
	public static volatile TypedQueryReference<RoleEntity> _role_findRoleByNames_;

}
