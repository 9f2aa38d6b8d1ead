/*
 * JPA static metamodel for UserEntity. The string constants name each persistent attribute and
 * each named query for code that works with strings, while the volatile fields give type-checked
 * handles for criteria queries. The persistence provider fills those fields at startup, and they
 * stay null before then. The query constants repeat the names declared on UserEntity, so both must
 * change together.
 */
package com.lordeTia.domain.identity;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.TimeZone;

@StaticMetamodel(UserEntity.class)
public abstract class UserEntity_ extends CommonEntity_ {
	public static final String ID = "id";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String ACTIVE = "active";
	public static final String TIMEZONE = "timezone";
	public static final String ROLES = "roles";
	public static final String SECURITY_REALMS = "securityRealms";
	public static final String FAILED_LOGIN_COUNT = "failedLoginCount";
	public static final String QUERY_USER_FIND_BY_USERNAME = "user.findByUsername";
	public static final String QUERY_USER_FIND_ACTIVE_BY_USERNAME = "user.findActiveByUsername";
	public static final String QUERY_USER_COUNT_BY_SECURITY_REALM = "user.countBySecurityRealm";
	public static final String QUERY_USER_RENAME_TIMEZONE_FOR_ALL_USERS = "user.renameTimezoneForAllUsers";

	public static volatile EntityType<UserEntity> class_;
	public static volatile SingularAttribute<UserEntity, Long> id;
	public static volatile SingularAttribute<UserEntity, String> username;
	public static volatile SingularAttribute<UserEntity, String> password;
	public static volatile SingularAttribute<UserEntity, Boolean> active;
	public static volatile SingularAttribute<UserEntity, TimeZone> timezone;
	public static volatile CollectionAttribute<UserEntity, RoleEntity> roles;
	/**
	 * securityRealms is a ListAttribute because the entity field is a List, while roles is a
	 * CollectionAttribute matching its Collection type.
	 */
	public static volatile ListAttribute<UserEntity, SecurityRealm> securityRealms;
	public static volatile SingularAttribute<UserEntity, Long> failedLoginCount;
	/**
	 * Typed references to the four named queries; the count and bulk-update ones are typed Object,
	 * so their results need casting.
	 */
	public static volatile TypedQueryReference<UserEntity> _user_findByUsername_;
	public static volatile TypedQueryReference<UserEntity> _user_findActiveByUsername_;
	public static volatile TypedQueryReference<Object> _user_countBySecurityRealm_;
	public static volatile TypedQueryReference<Object> _user_renameTimezoneForAllUsers_;

}
