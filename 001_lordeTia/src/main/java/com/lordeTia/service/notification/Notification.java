package com.lordeTia.service.notification;

import com.lordeTia.domain.notification.NotificationEvent;

import java.util.Map;

import org.springframework.core.io.Resource;

/**
 * General notification. Acts as folder for notification data and bridges them towards notification senders.
 * 
 */
public interface Notification {
    /**
     * @return Name of file that will be sent in notification logic
     */
    String getTemplateName();

    /**
     * 
     * @param name
     *            Key for param
     * @param object
     *            Value for param
     */
    void setParam(String name, Object object);

    /**
     * @param name
     *            In: Key for param
     * @return Stored value for key
     */
    Object getParam(String name);

    /**
     * @return Data to fill template with
     */
    Map<String, Object> getParams();

    /**
     * Adds attachments to notification (if required and supported)
     * 
     * @param attachmentName
     *            Name with which attachment should be sent
     * @param resource
     *            Resource to add
     */
    void addAttachment(String attachmentName, Resource resource);

    /**
     * @return All attachments stored for notification
     */
    Map<String, Resource> getAttachments();

    /**
     * Checks if given notification is supported by this notification type
     * 
     * @param notificationEvent
     *            Event to notify about
     * @return true if notification type can issue notification for event
     */
    boolean supports(NotificationEvent notificationEvent);
}
