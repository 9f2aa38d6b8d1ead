/*
 * Checks SMTP settings entered in the wizard through four steps in order: validating the form,
 * connecting, logging in and, if a recipient is given, sending a test email. Each outcome is
 * recorded on a TestChecklist. Every step starts as UNKNOWN, and test() sets each one to SUCCESS
 * or ERROR as it goes. A failure ends the run, so later steps keep UNKNOWN. validateConnectionInfo
 * stops the run by throwing TestCannotContinueException, which test() catches, while the other
 * catch blocks turn exceptions into localized messages built by getMessage. The test email goes
 * through a mail service built for each call from the entered settings.
 */
package com.lordeTia.web.wizard.datatest;

import com.aspectworks.awf.mail.MailParams;
import com.aspectworks.awf.mail.MailPreparationException;
import com.aspectworks.awf.mail.MailService;
import com.aspectworks.awf.mail.MailServiceImpl;
import com.lordeTia.service.mail.LordeTiaEmail;
import com.lordeTia.service.notification.impl.MailBeansBuilder;
import com.lordeTia.service.notification.impl.MailProperties;
import com.lordeTia.service.validation.ValidatorProvider;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.message.WebMessageAccessor;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.Validator;

@Component
public class SmtpConnectionTesterImpl implements SmtpConnectionTester {

    private static final Logger logger = LoggerFactory.getLogger(SmtpConnectionTesterImpl.class);

    /**
     * These names are the keys under which results are stored in the checklist, and
     * TestChecklist.setResult ignores any name that was not added first.
     */
    private static final String STEP_FORM_VALIDATION = "formValidation";
    private static final String STEP_CONNECTION = "connection";
    private static final String STEP_LOGGING_IN = "loggingIn";
    private static final String STEP_SEND_EMAIL = "sendEmail";
    private static final String SUBJECT = "Test email";

    /**
     * Passed to the per-test mail service, which is set up with the .vm text suffix and without
     * HTML.
     */
    private static final String MAIL_TEMPLATE_NAME = "testEmail_email";

    @Autowired
    private MailBeansBuilder mailBeansBuilder;

    @Autowired
    private MailProperties mailProperties;

    @Value("${lordeTia.notification.velocity.templates.location}")
    private String templateBaseLocation;

    @Autowired
    @Qualifier("velocityEngineFactoryNotification")
    private VelocityEngine velocityEngine;

    @Autowired
    private ResourceLoader resourceLoader;

    @Autowired
    private WebMessageAccessor webMessageAccessor;

    @Autowired
    private ValidatorProvider validatorProvider;

    @Override
    public TestChecklist test(SmtpConnectionInfo connectionInfo) {
        logger.info("Testing connection to SMTP server. Details: {}", connectionInfo);

        // All four steps are added first as UNKNOWN, so the caller sees every step, including
        // those the run never reaches.
        TestChecklist testChecklist = new TestChecklist();

        testChecklist.addStep(new TestStep(STEP_FORM_VALIDATION, getMessage("step.validationInputForm"),
                TestStepResult.getUnknown()));
        testChecklist.addStep(
                new TestStep(STEP_CONNECTION, getMessage("step.connection"), TestStepResult.getUnknown()));
        testChecklist.addStep(
                new TestStep(STEP_LOGGING_IN, getMessage("step.loggingIn"), TestStepResult.getUnknown()));
        testChecklist.addStep(
                new TestStep(STEP_SEND_EMAIL, getMessage("step.sendEmail"), TestStepResult.getUnknown()));

        try {
            // On invalid input this throws TestCannotContinueException, which jumps to its catch
            // block with the other three steps still UNKNOWN.
            validateConnectionInfo(connectionInfo, testChecklist);

            Properties props = mailBeansBuilder.build(connectionInfo);
            // No authenticator is passed, because the credentials go straight to connect below.
            Session session = Session.getInstance(props, null);
            Transport transport = session.getTransport("smtp");

            // One connect call both opens the connection and authenticates, so reaching the lines
            // below marks both steps as passed. A port that does not parse throws
            // NumberFormatException, which has no cause, so the general catch gives it the generic
            // connection message.
            transport.connect(connectionInfo.getSmtpHost(), Integer.parseInt(connectionInfo.getPort()),
                    connectionInfo.getUsername(), connectionInfo.getPassword());
            // The transport is closed at once because it only proves reachability and credentials;
            // the test email is sent through a separate sender.
            transport.close();

            testChecklist.setResult(STEP_CONNECTION, TestStepResult.getSuccess());
            testChecklist.setResult(STEP_LOGGING_IN, TestStepResult.getSuccess());

            // Without a recipient address the send step stays UNKNOWN and the test ends without
            // error.
            if (StringUtilsExtension.hasText(connectionInfo.getEmail())) {
                String emailFrom = mailProperties.loadSenderMailFromDb(connectionInfo);
                LordeTiaEmail email = new LordeTiaEmail(emailFrom, connectionInfo.getEmail(), MAIL_TEMPLATE_NAME,
                        Locale.ENGLISH);
                MailParams params = new MailParams(email.getFrom(), email.getTo(), SUBJECT);
                params.setMergeObjects(email.getParams());

                logger.debug("Sending email - subject={}, to={}, template={}",
                        SUBJECT, email.getTo(), email.getTemplateName());
                // Built for each test so the email uses the settings being tested rather than the
                // application's configured mail sender.
                MailService mailService = buildMailServiceForTest(connectionInfo);
                mailService.send(params, email.getTemplateName(), email.getLocale());

                testChecklist.setResult(STEP_SEND_EMAIL, TestStepResult.getSuccess());
            }
        } catch (TestCannotContinueException e) {
            logger.info("Skipping the remaining steps.");
        } catch (AuthenticationFailedException e) {
            logger.info("Test of SMTP connection ended up with an exception: {}", e.getMessage(), e);

            // A failed authentication means the server answered, so the connection step is still
            // marked as passed and only the login step gets the accessDenied error. These specific
            // catches must come before the general Exception catch, which would otherwise take
            // them.
            testChecklist.setResult(STEP_CONNECTION, TestStepResult.getSuccess());
            testChecklist.setResult(STEP_LOGGING_IN, TestStepResult.getError(getMessage("accessDenied")));
        } catch (MailPreparationException ex) {
            logger.error("Test email for SMTP configuration cannot be sent", ex);

            // The server's error text is matched literally. The STARTTLS hint is a fixed English
            // string, the sender-permission hint is a localized key, and any other text is
            // reported under failedToSendEmail with all the exception messages joined together.
            if (ex.getMessage() != null && ex.getMessage().contains("Must issue a STARTTLS command first")) {
                testChecklist.setResult(STEP_SEND_EMAIL,
                        TestStepResult.getError("Try changing security option to STARTTLS"));
            } else if (ex.getMessage() != null
                    && ex.getMessage().contains("Client does not have permissions to send as this sender")) {
                testChecklist.setResult(STEP_SEND_EMAIL,
                        TestStepResult.getError(getMessage("configureSenderInAdvancedOptions")));
            } else {
                String errors = ExceptionUtils.getConcatenatedMessages(ex);
                testChecklist.setResult(STEP_SEND_EMAIL,
                        TestStepResult.getError(getMessage("failedToSendEmail", errors)));
            }
        } catch (Exception e) {
            logger.info("Test of SMTP connection ended up with an exception: {}", e.getMessage(), e);

            // Only the direct cause is checked. For example, a wrapped UnknownHostException for
            // host x gives the unknownHost message naming x, a wrapped ConnectException gives
            // connectionRefused, and anything else gives the generic message; login and send stay
            // UNKNOWN.
            if (e.getCause() instanceof UnknownHostException) {
                testChecklist.setResult(STEP_CONNECTION,
                        TestStepResult.getError(getMessage("unknownHost", connectionInfo.getSmtpHost())));
            } else if (e.getCause() instanceof ConnectException) {
                testChecklist.setResult(STEP_CONNECTION,
                        TestStepResult.getError(getMessage("connectionRefused")));
            } else {
                testChecklist.setResult(STEP_CONNECTION,
                        TestStepResult.getError(getMessage("couldNotConnectVerifyConfig")));
            }
        }

        logger.info("Result of connection testing: {}", testChecklist);
        return testChecklist;
    }

    /**
     * Adds the wizard prefix to the key, so accessDenied is looked up as
     * application.wizard.notification.testConnection.accessDenied, with args filled into the
     * message.
     */
    public String getMessage(String messageKey, String... args) {
        return webMessageAccessor.getMessage("application.wizard.notification.testConnection." + messageKey, args);
    }

    /**
     * Configures a fresh MailServiceImpl with the notification Velocity engine, a JavaMailSender
     * built from the entered settings, and the template base location.
     */
    private MailService buildMailServiceForTest(SmtpConnectionInfo connectionInfo) {
        MailServiceImpl mailService = new MailServiceImpl();
        mailService.setVelocityEngine(velocityEngine);
        mailService.setJavaMailSender(mailBeansBuilder.buildJavaMailSender(connectionInfo));
        mailService.setTemplateBase(templateBaseLocation);
        mailService.setTextSuffix(".vm");
        mailService.setIncludeHtml(false);

        mailService.setResourceLoader(resourceLoader);
        return mailService;
    }

    private void validateConnectionInfo(SmtpConnectionInfo connectionInfo, TestChecklist testChecklist) {
        logger.info("Testing input form values.");

        // Errors are collected in a throwaway map-backed binding result, since no form object is
        // bound here.
        BindingResult bindingResult = new MapBindingResult(new HashMap<String, Object>(), "connectionInfo");
        Validator validator = validatorProvider.getValidator("smtpValidator");
        validator.validate(connectionInfo, bindingResult);
        if (bindingResult.hasErrors()) {
            List<String> errors = new ArrayList<>();
            // Only field errors are turned into text. Each error code is used as a message key
            // with its arguments, and the texts are joined with ", ", so two errors A and B give
            // "A, B".
            for (FieldError error : bindingResult.getFieldErrors()) {
                errors.add(webMessageAccessor.getMessage(error.getCode(), error.getArguments()));
            }
            testChecklist.setResult(STEP_FORM_VALIDATION,
                    TestStepResult.getError(StringUtils.join(errors, ", ")));
            throw new TestCannotContinueException();
        }

        // Reached only when the validator found no errors.
        testChecklist.setResult(STEP_FORM_VALIDATION, new TestStepResult(TestResultType.SUCCESS));
    }

}
