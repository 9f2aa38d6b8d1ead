package com.lordeTia.web.wizard;

import static com.lordeTia.service.mirror.ProgramBrowser.view;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lordeTia.service.mirror.EngineTestProgram;
import com.lordeTia.service.mirror.ProgramBrowser;
import com.lordeTia.web.wizard.form.ReviewForm;
import com.lordeTia.ws.impl.ApiType;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.validation.BindingResult;

/**
 * The wizard of a new installation, walked through the program's joining as a browser walks it: the user step refuses
 * two different passwords, and the review page (GET /wizard/review) shows notifications set up now with their server
 * and the SMTP user, with or without a password.
 */
class WizardReviewControllerTest {

    /**
     * JUnit supplies a fresh temporary directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dataDir;

    @Test
    void notificationsSetUpNowShowTheServerAndTheUserWithAndWithoutPassword() throws Exception {
        // Try-with-resources shuts the program down even when an assertion fails.
        try (EngineTestProgram program = new EngineTestProgram(dataDir, true, ApiType.REST, dbProperties -> dbProperties, false)) {
            ProgramBrowser browser = program.browser();
            // Each step is opened with GET before it is posted, as a browser would open it.
            browser.get("/wizard/serviceNow");
            browser.post("/wizard/serviceNow", "action", "next", "protocol", "http", "instance", "127.0.0.1",
                    "port", String.valueOf(program.serviceNow.port()), "apiType", "REST", "authType", "BASIC", "username", "admin", "password", "admin");
            browser.get("/wizard/notification");
            // The SMTP user is given without a password, and the step redirects on to the user
            // step.
            assertEquals("/wizard/user", browser.post("/wizard/notification", "action", "next", "choice", "NOW", "smtpHost", "smtp.example.org",
                    "port", "2525", "securityOption", "STARTTLS", "username", "mailer").getRedirectedUrl());

            browser.get("/wizard/user");
            // Mismatched passwords keep the browser on the user step. The errors are read from the
            // request attribute Spring keys with its BindingResult prefix plus the form name
            // "userForm".
            assertEquals("wizard.user", view(browser.post("/wizard/user", "action", "next", "securityRealm", "DATABASE", "username", "admin",
                    "password", "Admin123!", "checkPassword", "Other123!", "timezone", "UTC")));
            assertEquals("validation.checkPassword.message", ((BindingResult) browser.lastRequest
                    .getAttribute("org.springframework.validation.BindingResult.userForm")).getFieldError("checkPassword").getCode());
            assertEquals("/wizard/review", browser.post("/wizard/user", "action", "next", "securityRealm", "DATABASE", "username", "admin",
                    "password", "Admin123!", "checkPassword", "Admin123!", "timezone", "UTC").getRedirectedUrl());

            assertEquals("wizard.review", view(browser.get("/wizard/review")));
            ReviewForm review = (ReviewForm) browser.lastRequest.getAttribute("reviewForm");
            // The text is assembled from the host, port and security option posted at the
            // notification step.
            assertEquals("SMTP server smtp.example.org, port 2525, security STARTTLS", review.getNotificationsInfo());
            assertEquals("User mailer, no password", review.getNotificationsCredentials());

            browser.get("/wizard/notification");
            // Only the choice and a password are posted, yet the review still names user "mailer".
            // Fields missing from the post keep their earlier values.
            browser.post("/wizard/notification", "action", "next", "choice", "NOW", "password", "secret");
            browser.get("/wizard/review");
            assertEquals("User mailer, password set", ((ReviewForm) browser.lastRequest.getAttribute("reviewForm")).getNotificationsCredentials());
        }
    }
}
