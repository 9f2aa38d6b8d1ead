/*
 * Static JPA metamodel for AsyncNotificationEntity, giving typed handles for criteria queries. The
 * string constants hold the attribute names as written in the entity, and
 * QUERY_ASYNC_NOTIFICATION_FIND_BY_NAME equals AsyncNotificationEntity.FIND_BY_NAME.
 */
package com.lordeTia.domain.async;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link AsyncNotificationEntity}.
 *
 */
@StaticMetamodel(AsyncNotificationEntity.class)
public abstract class AsyncNotificationEntity_ extends CommonEntity_ {

  /**
   * These are attribute names, not column names: NAME is "name" although the column is asyncName,
   * so use them with the criteria API or JPQL, not in native SQL.
   */
  public static final String ID = "id";
  public static final String NAME = "name";
  public static final String STATUS = "status";
  public static final String SUB_NAME = "subName";
  public static final String DESCRIPTION = "description";
  public static final String TOTAL_COUNT = "totalCount";
  public static final String TOTAL_DONE = "totalDone";
  public static final String MESSAGES = "messages";
  public static final String QUERY_ASYNC_NOTIFICATION_FIND_BY_NAME = "AsyncNotification.findByName";

	/**
	 * The persistence provider fills these volatile fields when the persistence unit starts;
	 * before that they are null.
	 */
	public static volatile EntityType<AsyncNotificationEntity> class_;
	public static volatile SingularAttribute<AsyncNotificationEntity, Long> id;
	public static volatile SingularAttribute<AsyncNotificationEntity, String> name;
	public static volatile SingularAttribute<AsyncNotificationEntity, AsyncNotificationStatus> status;
	public static volatile SingularAttribute<AsyncNotificationEntity, String> subName;
	public static volatile SingularAttribute<AsyncNotificationEntity, String> description;
	public static volatile SingularAttribute<AsyncNotificationEntity, Integer> totalCount;
	public static volatile SingularAttribute<AsyncNotificationEntity, Integer> totalDone;
	public static volatile ListAttribute<AsyncNotificationEntity, AsyncNotificationMessageEntity> messages;
	/**
	 * Typed reference to the findByName named query, returning AsyncNotificationEntity results.
	 */
	public static volatile TypedQueryReference<AsyncNotificationEntity> _AsyncNotification_findByName_;

}
