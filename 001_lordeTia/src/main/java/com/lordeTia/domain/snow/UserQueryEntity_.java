/*
 * Static JPA metamodel for the UserQueryEntity embeddable. It names its single userQuery attribute
 * as a string constant and as a field the persistence provider fills at startup.
 */
package com.lordeTia.domain.snow;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UserQueryEntity.class)
public abstract class UserQueryEntity_ {

	public static final String USER_QUERY = "userQuery";
	public static volatile EmbeddableType<UserQueryEntity> class_;
	public static volatile SingularAttribute<UserQueryEntity, String> userQuery;

}
