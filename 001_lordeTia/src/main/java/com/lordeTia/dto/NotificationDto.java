/*
 * Mutable holder for a notification: an id, a receiver string, a NotificationEvent and a
 * synchronization string, all set by the constructor and replaceable through setters.
 */
package com.lordeTia.dto;

import com.lordeTia.domain.notification.NotificationEvent;

public class NotificationDto {
    private Long id;
    private String receiver;
    private NotificationEvent notificationEvent;
    private String synchronization;

    /**
     * No argument is checked, so any field may be null.
     */
    public NotificationDto(Long id, String receiver, NotificationEvent notificationEvent, String synchronization) {
        this.id = id;
        this.receiver = receiver;
        this.notificationEvent = notificationEvent;
        this.synchronization = synchronization;
    }

    /**
     * The id field is exposed under entity-id accessor names rather than getId and setId.
     */
    public Long getEntityId() {
        return id;
    }

    public void setEntityId(Long id) {
        this.id = id;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getSynchronization() {
        return synchronization;
    }

    public void setSynchronization(String synchronization) {
        this.synchronization = synchronization;
    }

    public NotificationEvent getNotificationEvent() {
        return notificationEvent;
    }

    public void setNotificationEvent(NotificationEvent notificationEvent) {
        this.notificationEvent = notificationEvent;
    }
}
