/*
 * Static JPA metamodel for NotificationEntity. It exposes attribute-name strings, the names of the
 * three named queries, and static fields that the persistence provider fills at startup with typed
 * attribute and query references. Criteria code and named-query calls can use these instead of
 * literal strings.
 */
package com.lordeTia.domain.notification;

import com.lordeTia.domain.CommonEntity_;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(NotificationEntity.class)
public abstract class NotificationEntity_ extends CommonEntity_ {
    /**
     * Each string must equal the matching field name in NotificationEntity.
     */
    public static final String ID = "id";
    public static final String SYNCHRONIZATION = "synchronization";
    public static final String NOTIFICATION_TYPE = "notificationType";
    public static final String NOTIFICATION_EVENT = "notificationEvent";
    public static final String NOTIFICATION_RECEIVER = "notificationReceiver";

    /**
     * These repeat the constants on NotificationEntity, and both must match the names in its
     * NamedQueries annotation.
     */
    public static final String QUERY_NOTIFICATION_ENTITY_FIND_ALL_TO_SEND = "NotificationEntity.findAllToSend";
    public static final String QUERY_NOTIFICATION_ENTITY_COUNT_APPLICABLE_SCHEMA_CHANGE_NOTIFICATIONS =
                    "NotificationEntity.countApplicableSchemaChangeNotifications";
    public static final String QUERY_NOTIFICATION_ENTITY_DELETE_BY_SYNC_IDS = "NotificationEntity.deleteBySyncIds";

    /**
     * Populated by the provider once the persistence unit starts; they stay null until then.
     */
    public static volatile EntityType<NotificationEntity> class_;

    public static volatile SingularAttribute<NotificationEntity, Long> id;
    public static volatile SingularAttribute<NotificationEntity, SynchronizationEntity> synchronization;
    public static volatile SingularAttribute<NotificationEntity, NotificationType> notificationType;
    public static volatile SingularAttribute<NotificationEntity, NotificationEvent> notificationEvent;
    public static volatile SingularAttribute<NotificationEntity, String> notificationReceiver;

    /**
     * Typed handles to the named queries: the find query yields entities, the count yields a Long,
     * and the bulk delete has no result row type, so it is typed as Object.
     */
    public static volatile TypedQueryReference<NotificationEntity> _NotificationEntity_findAllToSend_;
    public static volatile TypedQueryReference<Long> _NotificationEntity_countApplicableSchemaChangeNotifications_;
    public static volatile TypedQueryReference<Object> _NotificationEntity_deleteBySyncIds_;
}
