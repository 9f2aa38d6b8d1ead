package com.lordeTia.service.notification;

import com.aspectworks.awf.page.Page;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dto.NotificationDto;
import com.lordeTia.web.settings.form.NotificationForm;

/**
 * Manages the stored notification settings and hands notifications to the registered senders.
 * Adding and removing work on stored settings, while sending works on a runtime Notification.
 */
public interface NotificationService {

    /**
     * Lookup of all notifications based on page request and filter.
     * 
     * @param filter
     *            Filter to include
     * @return Page with result
     */
    Page<NotificationDto> findByFilter(LordeTiaFilter filter);

    /**
     * Adds notification
     * 
     * @param notificationForm
     *            Form with data
     */
    void addNotification(NotificationForm notificationForm);

    /**
     * Removes given notification
     * 
     * @param id
     *            Id of notification
     */
    void removeNotification(Long id);

    /**
     * Notification service. Delegates it further to corresponding service (mail, sms..)
     * 
     * @param notification
     *            Notification to send
     */
    void sendNotification(Notification notification);
}
