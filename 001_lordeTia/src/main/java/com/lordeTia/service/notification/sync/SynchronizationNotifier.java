/*
 * A delivery channel: the sender checks supports against each entity's type before calling
 * sendNotification.
 */
package com.lordeTia.service.notification.sync;

import com.lordeTia.domain.notification.NotificationType;
import com.lordeTia.service.notification.Receiver;

public interface SynchronizationNotifier {
    boolean supports(NotificationType type);

    void sendNotification(SynchronizationNotification notification, Receiver receiver);
}
