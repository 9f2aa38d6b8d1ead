/*
 * Carries the fields for a notification: a receiver string, a synchronization id, a
 * NotificationType, a NotificationEvent and a list of notification ids. All of them start null,
 * and setValues copies only part of them from another form.
 */
package com.lordeTia.web.settings.form;

import com.lordeTia.domain.notification.NotificationEvent;
import com.lordeTia.domain.notification.NotificationType;

import java.util.List;

public class NotificationForm {
    private String receiver;
    private Long synchronizationId;
    private NotificationType notificationType;
    private NotificationEvent notificationEvent;
    private List<Long> notificationIds;

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public Long getSynchronizationId() {
        return synchronizationId;
    }

    public void setSynchronizationId(Long synchronizationId) {
        this.synchronizationId = synchronizationId;
    }

    /**
     * Copies only receiver and synchronizationId from form, so notificationType, notificationEvent
     * and notificationIds keep their current values. form must be non-null, or this throws
     * NullPointerException.
     */
    public void setValues(NotificationForm form) {
        setReceiver(form.getReceiver());
        setSynchronizationId(form.getSynchronizationId());
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public List<Long> getNotificationIds() {
        return notificationIds;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show
     * through getNotificationIds.
     */
    public void setNotificationIds(List<Long> notificationIds) {
        this.notificationIds = notificationIds;
    }

    public NotificationEvent getNotificationEvent() {
        return notificationEvent;
    }

    public void setNotificationEvent(NotificationEvent notificationEvent) {
        this.notificationEvent = notificationEvent;
    }
}
