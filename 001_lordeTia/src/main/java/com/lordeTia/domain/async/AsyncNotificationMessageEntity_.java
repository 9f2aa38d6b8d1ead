/*
 * Static JPA metamodel for AsyncNotificationMessageEntity, whose volatile fields the persistence
 * provider fills at startup for typed criteria queries; the string constants repeat the entity's
 * attribute names.
 */
package com.lordeTia.domain.async;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

/**
 * Static metamodel for {@link AsyncNotificationMessageEntity}.
 *
 */
@StaticMetamodel(AsyncNotificationMessageEntity.class)
public abstract class AsyncNotificationMessageEntity_ extends CommonEntity_ {

  public static final String ID = "id";
  /**
   * Names the notification attribute, whose join column is notificationId; use it for joins from a
   * message to its job.
   */
  public static final String NOTIFICATION = "notification";
  public static final String TYPE = "type";
  public static final String MESSAGE = "message";
  public static final String CREATE_TIME = "createTime";

	public static volatile EntityType<AsyncNotificationMessageEntity> class_;
	public static volatile SingularAttribute<AsyncNotificationMessageEntity, Long> id;
	public static volatile SingularAttribute<AsyncNotificationMessageEntity, AsyncNotificationEntity> notification;
	public static volatile SingularAttribute<AsyncNotificationMessageEntity, AsyncNotificationMessageType> type;
	public static volatile SingularAttribute<AsyncNotificationMessageEntity, String> message;
	/**
	 * Date-typed attribute matching the java.util.Date field that orders a job's messages.
	 */
	public static volatile SingularAttribute<AsyncNotificationMessageEntity, Date> createTime;

}
