/*
 * Stores and removes notification subscriptions through NotificationDao and sends notifications
 * through the NotificationSender beans. A subscription is built from a form and may be linked to a
 * synchronization. Sending asks each sender in turn whether it can handle the notification.
 */
package com.lordeTia.service.notification;

import com.aspectworks.awf.page.Page;
import com.lordeTia.dao.NotificationDao;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.domain.notification.NotificationEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.NotificationDto;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.web.settings.form.NotificationForm;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class NotificationServiceImpl implements NotificationService {

    private static final Logger logger = LoggerFactory.getLogger(NotificationServiceImpl.class);

    @Autowired
    private NotificationDao notificationDao;

    /**
     * Spring injects every NotificationSender bean here; setSenders can swap in a different list.
     */
    @Autowired
    private List<NotificationSender> senders;

    @Autowired
    private SynchronizationService synchronizationService;

    @Override
    @Transactional(readOnly = true)
    public Page<NotificationDto> findByFilter(LordeTiaFilter filter) {
        return notificationDao.findNotificationDtosByFilter(filter);
    }

    private NotificationEntity createNotification(NotificationForm notificationForm) {
        NotificationEntity notification = new NotificationEntity();
        // The synchronization is optional. Without an id, the notification is saved with no
        // synchronization linked.
        if (notificationForm.getSynchronizationId() != null) {
            SynchronizationEntity synchronization = synchronizationService.findById(notificationForm.getSynchronizationId());
            notification.setSynchronization(synchronization);
        }
        notification.setNotificationReceiver(notificationForm.getReceiver());
        notification.setNotificationType(notificationForm.getNotificationType());
        notification.setNotificationEvent(notificationForm.getNotificationEvent());
        return notification;
    }

    @Override
    @Transactional
    public void addNotification(NotificationForm notificationForm) {
        notificationDao.persist(createNotification(notificationForm));
    }

    /**
     * Spring Security rejects the call before the body runs unless the caller has
     * ROLE_PERMISSION_SYNCHRONIZATION_NOTIFICATION.
     */
    @Override
    @Transactional
    @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_NOTIFICATION')")
    public void removeNotification(Long id) {
        NotificationEntity notificationEntity = notificationDao.findById(id);
        notificationDao.remove(notificationEntity);
    }

    @Override
    public void sendNotification(Notification notification) {
        // A null notification throws IllegalArgumentException before any sender is asked.
        Assert.notNull(notification, "Notification must not be null");
        boolean found = false;
        // The loop does not stop at the first match. Every sender whose canSend returns true sends
        // the notification, so one notification can go out through several channels.
        for (NotificationSender sender : senders) {
            if (sender.canSend(notification)) {
                sender.sendNotification(notification);
                found = true;
            }
        }
        // The warning appears only when no sender accepted the notification, including when the
        // list is empty.
        if (!found) {
            logger.warn("No notification strategy that supports notification of type {} found.", notification.getClass());
        }
    }

    public void setSenders(List<NotificationSender> strategies) {
        senders = strategies;
    }
}
