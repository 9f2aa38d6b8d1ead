package com.lordeTia.web.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lordeTia.web.wizard.form.NotificationChoice;
import com.lordeTia.web.wizard.form.NotificationForm;
import com.lordeTia.web.wizard.form.ReviewForm;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.ui.ModelMap;

/**
 * The wizard's review page (GET /wizard/review) with the program's message source (lordeTia-messages.xml): notifications
 * set up now show their server and the SMTP user, with or without a password.
 */
class WizardReviewControllerTest {

    @Test
    void notificationsSetUpNowShowTheServerAndTheUserWithAndWithoutPassword() {
        try (GenericXmlApplicationContext messages = new GenericXmlApplicationContext("classpath:lordeTia-messages.xml")) {
            WizardReviewController controller = new WizardReviewController();
            ReflectionTestUtils.setField(controller, "messages", messages.getBean(MessageSourceAccessor.class));
            NotificationForm notifications = new NotificationForm();
            notifications.setChoice(NotificationChoice.NOW);
            notifications.setSmtpHost("smtp.example.org");
            notifications.setPort("2525");
            notifications.setSecurityOption("STARTTLS");
            notifications.setUsername("mailer");

            ReviewForm review = new ReviewForm();
            ReflectionTestUtils.invokeMethod(controller, "processNotificationsForm", review, new ModelMap(), notifications);
            assertEquals("SMTP server smtp.example.org, port 2525, security STARTTLS", review.getNotificationsInfo());
            assertEquals("User mailer, no password", review.getNotificationsCredentials());

            notifications.setPassword("secret");
            ReflectionTestUtils.invokeMethod(controller, "processNotificationsForm", review, new ModelMap(), notifications);
            assertEquals("User mailer, password set", review.getNotificationsCredentials());
        }
    }
}
