package com.lordeTia.service.notification;

/**
 * Stratey used for sending notification. Each strategy is responsible for asking {@link Notification} whether its
 * supported and {@link #canSend(Notification)} message accordingly.
 * 
 */
public interface NotificationSender {
    /**
     * Checks whether this notification type can send notification
     * 
     * @param notification
     *            Notification to use
     * @return whether this strategy supports given notification
     */
    boolean canSend(Notification notification);

    /**
     *
     * @param notification
     *            Notification to send
     */
    void sendNotification(Notification notification);
}
