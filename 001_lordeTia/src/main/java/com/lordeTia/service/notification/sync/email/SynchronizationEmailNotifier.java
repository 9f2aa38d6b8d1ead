/*
 * Sends a synchronization notification as an email. It checks its arguments first, then the global
 * sending switch, and then that the receiver's notification type is EMAIL. It builds an
 * English-locale email from the notification's template name, its params and its attachments, and
 * hands the email to the mail service. A MailPreparationException is logged with the
 * synchronization id instead of being thrown, so the caller carries on.
 */
package com.lordeTia.service.notification.sync.email;

import com.aspectworks.awf.mail.MailPreparationException;
import com.lordeTia.domain.notification.NotificationType;
import com.lordeTia.service.mail.LordeTiaEmail;
import com.lordeTia.service.mail.LordeTiaMailService;
import com.lordeTia.service.notification.Receiver;
import com.lordeTia.service.notification.impl.MailProperties;
import com.lordeTia.service.notification.sync.SynchronizationNotification;
import com.lordeTia.service.notification.sync.SynchronizationNotifier;

import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class SynchronizationEmailNotifier implements SynchronizationNotifier {
    private final Logger logger = LoggerFactory.getLogger(SynchronizationEmailNotifier.class);
    @Autowired
    private LordeTiaMailService mailService;
    @Autowired
    private MailProperties mailProperties;

    /**
     * Defaults to true when the property is absent. When false, sendNotification logs a warning
     * and returns before any email is built.
     */
    @Value("${lordetia.mail.sending.enabled:true}")
    private boolean mailSendingEnabled;

    @Override
    public boolean supports(NotificationType type) {
        return type == NotificationType.EMAIL;
    }

    @Override
    public void sendNotification(final SynchronizationNotification notification, final Receiver receiver) {
        Assert.notNull(notification, "Notification must not be null");
        Assert.notNull(receiver, "Receiver must not be null");

        // The switch is checked before the receiver type, so with sending disabled a non-email
        // receiver only produces the warning, not an assertion failure.
        if (!mailSendingEnabled) {
            logger.warn("Email notifications are disabled, email will not be sent. Email info: {}, {}",
                    notification.getTemplateName(), notification.getParam("synchronizationName"));
            return;
        }

        // Rejects receivers whose type is not EMAIL with an IllegalArgumentException from
        // Assert.isTrue.
        final boolean isSupported = this.supports(receiver.getNotificationType());
        Assert.isTrue(isSupported,
                "Notification of " + notification.getClass() + " is not supported by synchronization notifier of " + getClass());

        final String to = receiver.getIdentifier();
        // The email template name is derived from the notification's template, e.g. "syncFailed"
        // becomes "syncFailed_email".
        final String templateName = notification.getTemplateName() + "_email";

        final LordeTiaEmail email = new LordeTiaEmail(mailProperties.getSenderMailProperty(), to, templateName,
                Locale.ENGLISH);
        email.addAllParams(notification.getParams());

        for (Map.Entry<String, Resource> entry : notification.getAttachments().entrySet()) {
            email.addAttachment(entry.getKey(), entry.getValue());
        }

        // Only MailPreparationException is swallowed; any other runtime exception from send
        // reaches the caller.
        try {
            mailService.send(email);
        } catch (MailPreparationException ex) {
            logger.error("Notification email for synchronization with id={} couldn't be sent.",
                    notification.getSynchronizationId(), ex);
        }
    }

    public void setMailService(LordeTiaMailService mailService) {
        this.mailService = mailService;
    }

    public void setMailSendingEnabled(boolean mailSendingEnabled){
        this.mailSendingEnabled = mailSendingEnabled;
    }

    public void setMailProperties(MailProperties mailProperties) {
        this.mailProperties = mailProperties;
    }
}
