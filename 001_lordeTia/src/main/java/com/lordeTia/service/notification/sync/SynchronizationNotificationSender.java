/*
 * Delivers a SynchronizationNotification to the receivers configured for its synchronization. It
 * loads the receiver entities by sync id, then walks every injected notifier over every entity. A
 * send happens when the notifier supports the entity's type and the notification supports its
 * event. Within one notifier, each receiver string is sent to at most once.
 */
package com.lordeTia.service.notification.sync;

import com.lordeTia.dao.NotificationDao;
import com.lordeTia.domain.notification.NotificationEntity;
import com.lordeTia.domain.notification.NotificationType;
import com.lordeTia.service.notification.Notification;
import com.lordeTia.service.notification.NotificationSender;
import com.lordeTia.service.notification.Receiver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * {@link NotificationSender} which processes notifications
 * using list of {@link SynchronizationNotifier}s
 * <p/>
 * For each of the notification receivers assigned to the synchronization
 * in {@link com.lordeTia.domain.notification.NotificationEntity} table,
 * whose type is supported by a notifier and whose event is supported by the notification,
 * the {@link SynchronizationNotifier#sendNotification(SynchronizationNotification, Receiver)}
 * method is called.
 *
 * @see SynchronizationNotifier
 */
@Component
public class SynchronizationNotificationSender implements NotificationSender {

    private static final Logger logger = LoggerFactory.getLogger(SynchronizationNotificationSender.class);

    @Autowired
    private NotificationDao notificationDao;

    /**
     * Spring injects every SynchronizationNotifier bean; the list order decides the order in which
     * notifiers send.
     */
    @Autowired
    private List<SynchronizationNotifier> notifiers;

    @Override
    public boolean canSend(Notification notification) {
        return (notification instanceof SynchronizationNotification);
    }

    @Override
    @Transactional
    public void sendNotification(Notification notification) {
        Assert.notNull(notification, "Notification must not be null");

        // Any type other than SynchronizationNotification is logged and rejected with
        // IllegalArgumentException rather than ignored.
        if (!canSend(notification)) {
            String msg = ("Notification of type " + notification.getClass() + " is not supported by this strategy");
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }

        SynchronizationNotification syncNotification = (SynchronizationNotification) notification;

        List<NotificationEntity> settings = notificationDao.findBySyncId(syncNotification.getSynchronizationId());

        boolean found = false;

        // The receivers each notifier has already sent to. Two entities with the same receiver
        // string, for example for two different events or types, produce one send per notifier,
        // though different notifiers may each send to that receiver.
        Map<SynchronizationNotifier, Set<String>> alreadyNotified = new HashMap<>();

        for (SynchronizationNotifier notifier : notifiers) {
            Set<String> alreadySentByNotifier = alreadyNotified.get(notifier);
            if (alreadySentByNotifier == null) {
                alreadySentByNotifier = new HashSet<>();
            }

            for (NotificationEntity ent : settings) {
                NotificationType type = ent.getNotificationType();
                String receiver = ent.getNotificationReceiver();
                if (alreadySentByNotifier.contains(receiver)) {
                    continue;
                }
                // The first matching entity for a receiver decides the Receiver's type, since
                // later entities with the same receiver string are skipped.
                if (notifier.supports(type) && notification.supports(ent.getNotificationEvent())) {
                    notifier.sendNotification(syncNotification, new Receiver(type, receiver));
                    alreadySentByNotifier.add(receiver);
                    found = true;
                }
            }

            alreadyNotified.put(notifier, alreadySentByNotifier);
        }

        // Also reached when the sync has no entities, or when no entity matches a notifier's type
        // or the notification's events.
        if (!found) {
            logger.debug("Not sending notification for syncId={} because no SynchronizationNotifier was found.", syncNotification.getSynchronizationId());
        }
    }


    /**
     * Allow the notifier list and the DAO to be set without field injection.
     */
    public void setNotifiers(List<SynchronizationNotifier> notifiers) {
        this.notifiers = notifiers;
    }

    public void setNotificationDao(NotificationDao notificationDao) {
        this.notificationDao = notificationDao;
    }

}
