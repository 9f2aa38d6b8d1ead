package com.lordeTia.service.notification;

import com.lordeTia.domain.notification.NotificationType;

/**
 * Data object holding the receiver information. It uses {@link NotificationType} object and {@link #identifier} to get
 * actual address to which the notification should be issued.
 * 
 */
public class Receiver {
    /**
     * Both fields are final and there are no setters, so a Receiver never changes after
     * construction. Nulls are not checked.
     */
    private final NotificationType notificationType;
    private final String identifier;

    public Receiver(NotificationType notificationType, String identifier) {
        this.notificationType = notificationType;
        this.identifier = identifier;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public String getIdentifier() {
        return identifier;
    }

}
