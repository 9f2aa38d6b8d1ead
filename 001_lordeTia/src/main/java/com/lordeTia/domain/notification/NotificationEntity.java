/*
 * JPA entity for a notification rule stored in the "notification" table, recording how a
 * notification is delivered, which event triggers it and who receives it, optionally bound to one
 * synchronization. Its three named queries select the rules that apply to a given synchronization:
 * a rule with no synchronization applies to every one, and a bound rule applies only to its own.
 * Ids come from the shared generator table row keyed "NOTIFICATION".
 */
package com.lordeTia.domain.notification;

import com.lordeTia.domain.CommonEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

@Entity(name = "notification")
@Table(name = "notification")
@TableGenerator(name = "sequenceGenerator_notification",
                table = "SEQUENCE_TABLE_GENERATOR",
                pkColumnName = "SEQ_TABLE_NAME",
                pkColumnValue = "NOTIFICATION",
                valueColumnName = "SEQ_NEXT_VALUE",
                initialValue = 1,
                allocationSize = 1)
@NamedQueries({ @NamedQuery(name = NotificationEntity.FIND_ALL_TO_SEND,
                query = "SELECT n FROM notification n WHERE n.synchronization IS NULL OR n.synchronization.id = (:syncId)"),
                @NamedQuery(name = NotificationEntity.COUNT_APPLICABLE_SCHEMA_CHANGE_NOTIFICATIONS,
                                query = "SELECT COUNT(n) FROM notification n WHERE (n.synchronization IS NULL "
                                    + "OR n.synchronization.id = (:syncId)) AND n.notificationEvent = "
                                    + "com.lordeTia.domain.notification.NotificationEvent.SCHEMA_CHANGE"),
                @NamedQuery(name = NotificationEntity.DELETE_BY_SYNC_IDS,
                                query = "DELETE FROM notification n WHERE n.synchronization.id IN (:syncIds)") })
public class NotificationEntity extends CommonEntity {
    // Callers pass these names to the entity manager, and each must equal a name in the
    // NamedQueries annotation above; NotificationEntity_ repeats the same strings.
    public static final String FIND_ALL_TO_SEND = "NotificationEntity.findAllToSend";
    public static final String COUNT_APPLICABLE_SCHEMA_CHANGE_NOTIFICATIONS =
                    "NotificationEntity.countApplicableSchemaChangeNotifications";
    public static final String DELETE_BY_SYNC_IDS = "NotificationEntity.deleteBySyncIds";

    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_notification")
    private Long id;

    // Optional link to a synchronization; leaving it null makes the rule global, because both
    // select queries accept a null synchronization.
    @ManyToOne
    private SynchronizationEntity synchronization;

    // Stored by enum name, so reordering constants keeps stored rows valid, but renaming a
    // constant does not.
    @Enumerated(EnumType.STRING)
    private NotificationType notificationType;

    // Stored as the constant's name; the count query compares against SCHEMA_CHANGE by its fully
    // qualified enum path.
    @Enumerated(EnumType.STRING)
    private NotificationEvent notificationEvent;

    private String notificationReceiver;

    @Override
    public Long getId() {
        return id;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public NotificationEvent getNotificationEvent() {
        return notificationEvent;
    }

    public void setNotificationEvent(NotificationEvent notificationEvent) {
        this.notificationEvent = notificationEvent;
    }

    public String getNotificationReceiver() {
        return notificationReceiver;
    }

    public void setNotificationReceiver(String notificationReceiver) {
        this.notificationReceiver = notificationReceiver;
    }

    public SynchronizationEntity getSynchronization() {
        return synchronization;
    }

    public void setSynchronization(SynchronizationEntity synchronization) {
        this.synchronization = synchronization;
    }
}
