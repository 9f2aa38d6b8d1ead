/*
 * Builds the setup wizard's final review page and, on the finish action, applies the collected
 * configuration. showPage reads every step's form from the session-held WizardDataStore. When the
 * ServiceNow, notification and user forms all exist, it fills a ReviewForm with localized summary
 * text and puts view-state flags ("readonly", "hidden", "removed") into the model; otherwise it
 * redirects to the wizard start with a session-expired flag. One helper handles each step
 * (license, ServiceNow, endpoints, notifications, security realm), and all display text comes from
 * the MessageSourceAccessor. finish passes the whole data store to WizardFinish under a
 * background-user context.
 */
package com.lordeTia.web.wizard;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.runas.RunAsBackgroundUserCallback;
import com.lordeTia.service.features.ProductAccess;
import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.web.wizard.datatest.LicenseInfo;
import com.lordeTia.web.wizard.datatest.LicenseTester;
import com.lordeTia.web.wizard.datatest.TestResult;
import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.EndpointForms;
import com.lordeTia.web.wizard.form.FormDatabaseType;
import com.lordeTia.web.wizard.form.LicenseForm;
import com.lordeTia.web.wizard.form.NotificationChoice;
import com.lordeTia.web.wizard.form.NotificationForm;
import com.lordeTia.web.wizard.form.ReviewForm;
import com.lordeTia.web.wizard.form.ServiceNowForm;
import com.lordeTia.web.wizard.form.UserForm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * Page for the wizard setup to review all provided configuration data.
 */
@Controller
public class WizardReviewController extends AbstractWizardController {

    /**
     * Used only by logEmptyForms.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private static final String PAGE_URL = "/wizard/review";
    private static final String VIEW_NAME = "wizard.review";

    /**
     * Message key used on its own as the generic database template, and with "." plus a type code
     * appended for Postgres and cloud storage endpoints.
     */
    private static final String APPLICATION_WIZARD_REVIEW_FORM_DATABASE_INFO_VALUE_PREFIX = "application.wizard.reviewForm.endpoint.info.value";

    private static final String APPLICATION_WIZARD_REVIEW_FORM_DATABASE_INFO_VALUE_PREFIX_NOT_AVAILABLE = "application.wizard.reviewForm.endpoint.info.valueNotAvailable";

    /**
     * Model attribute names the view reads to show or hide endpoint credentials; each holds
     * "readonly" or "hidden", as set by determineCredentialsFieldState.
     */
    public static final String DATA_ENDPOINT_CREDENTIALS_FIELD_STATE = "dataEndpointCredentialsFieldState";

    public static final String FILE_ENDPOINT_CREDENTIALS_FIELD_STATE = "fileEndpointCredentialsFieldState";

    @Autowired
    private MessageSourceAccessor messages;

    @Autowired
    private LicenseTester licenseTester;

    @Autowired
    private WizardFinish wizardFinish;

    @Autowired
    private ProductAccess productAccess;


    /**
     * Read-only render: everything shown comes from the wizard data store, not from request
     * parameters.
     */
    @GetMapping(PAGE_URL)
    public String showPage(@ModelAttribute ReviewForm form,
                           ModelMap model) {

        WizardDataStore wizardDataStore = getWizardDataStore();
        LicenseForm licenseForm = wizardDataStore.getLicenseForm();
        ServiceNowForm serviceNowForm = wizardDataStore.getServiceNowForm();
        EndpointForms endpointForms = wizardDataStore.getEndpointForms();
        NotificationForm notificationForm = wizardDataStore.getNotificationForm();
        UserForm userForm = wizardDataStore.getUserForm();

        // Only these three forms gate the page; a null license form is handled inside
        // processLicenseForm.
        if (serviceNowForm != null && notificationForm != null && userForm != null) {
            model.addAttribute("pages", getPages());
            model.addAttribute("currentPageName", getCurrentPageName());

            processLicenseForm(form, licenseForm);

            processServiceNowForm(form, serviceNowForm);

            processEndpointForms(form, model, endpointForms);

            processNotificationsForm(form, model, notificationForm);

            processSecurityRealmForm(form, model, userForm);

            return VIEW_NAME;
        } else {
            // Logs which form was missing before sending the user back to the first wizard page.
            logEmptyForms(serviceNowForm, notificationForm, userForm);
            return "redirect:/wizard?sessionExpired=true";
        }
    }

    @PostMapping(value = PAGE_URL, params = {"action=finish"})
    public String finish() {
        // The finish work runs inside RunAsBackgroundUserCallback, so it executes as the
        // background user that callback sets up rather than as the request's own user; the browser
        // is then redirected to the root page.
        new RunAsBackgroundUserCallback().run(() -> wizardFinish.finish(getWizardDataStore()));
        return "redirect:/";
    }

    private void logEmptyForms(ServiceNowForm serviceNowForm, NotificationForm notificationForm, UserForm userForm) {
        if (logger.isInfoEnabled()) {
            logger.info("Redirecting to the first Wizard page because one of the forms is null.");
            logger.info("ServiceNow form is null: {}", MirrorLogger.YesNo.getLabel(serviceNowForm == null));
            logger.info("Notification form is null: {}", MirrorLogger.YesNo.getLabel(notificationForm == null));
            logger.info("User form is null: {}", MirrorLogger.YesNo.getLabel(userForm == null));
        }
    }

    /**
     * Tests the stored key and shows the tester's first success message, else its first error
     * message, else an empty string; a missing form or key shows the no-license text instead.
     */
    private void processLicenseForm(ReviewForm form, LicenseForm licenseForm) {
        if (licenseForm != null && licenseForm.getLicenseKey() != null) {
            LicenseInfo licenseInfo = new LicenseInfo();
            licenseInfo.setLicenseKey(licenseForm.getLicenseKey());
            TestResult testResult = licenseTester.test(licenseInfo);
            String message = "";
            if (!testResult.getSuccessMessages().isEmpty()) {
                message = testResult.getSuccessMessages().getFirst();
            } else if (!testResult.getErrorMessages().isEmpty()) {
                message = testResult.getErrorMessages().getFirst();
            }
            form.setLicenseInfo(message);
        } else {
            form.setLicenseInfo(messages.getMessage("application.wizard.reviewForm.license.info.nolicense"));
        }

    }

    /**
     * Copies the plain connection fields; the auth type label key is
     * "application.enum.serviceNowAuthType." plus the enum constant's name.
     */
    private void processServiceNowForm(ReviewForm form, ServiceNowForm serviceNowForm) {
        form.setServiceNowInstance(serviceNowForm.getInstance());
        form.setServiceNowUsername(serviceNowForm.getUsername());
        form.setServiceNowPassword(serviceNowForm.getPassword());
        form.setServiceNowApiType(serviceNowForm.getApiType().getName());

        form.setServiceNowAuthType(messages.getMessage("application.enum.serviceNowAuthType."
                + serviceNowForm.getAuthType().name()));

        // Three proxy cases: enabled with a user, enabled without a user, disabled. For example,
        // host "proxy", port 8080 and user "u" give the arguments {"proxy:8080", "u"}.
        if (serviceNowForm.isProxyEnabled() && serviceNowForm.getProxyUsername() != null) {
            Object[] proxySetInfoArgs = new Object[]{serviceNowForm.getProxyHost() + ":" + serviceNowForm.getProxyPort(),
                    serviceNowForm.getProxyUsername()};
            String message =
                    messages.getMessage("application.wizard.reviewForm.serviceNow.proxySetInfo", proxySetInfoArgs);
            form.setProxyInfo(message);
        } else if (serviceNowForm.isProxyEnabled()) {
            Object[] proxySetInfoArgs =
                    new Object[]{serviceNowForm.getProxyHost() + ":" + serviceNowForm.getProxyPort()};
            String message =
                    messages.getMessage("application.wizard.reviewForm.serviceNow.proxySetInfoWithoutUser",
                            proxySetInfoArgs);
            form.setProxyInfo(message);
        } else {
            form.setProxyInfo(messages.getMessage("application.wizard.reviewForm.serviceNow.proxyNotSetInfo"));
        }
    }

    /**
     * The embedded endpoint is appended after showEndpointsInfo has run, so the page rendered by
     * this request summarizes only the endpoints the user entered. The store is only changed when
     * no DATABASE endpoint exists.
     */
    private void processEndpointForms(ReviewForm form, ModelMap model, EndpointForms endpointForms) {
        showEndpointsInfo(form, model, endpointForms);
        if (!isDataEndpointFormPresent(endpointForms)) {
            getWizardDataStore().getEndpointForms().getEndpointFormList()
                    .add(new EndpointForm().useEmbedded(propertiesAccessor));
        }
    }

    private void showEndpointsInfo(ReviewForm form, ModelMap model, EndpointForms endpointForms) {
        // True unless the product supports only backup and no DATABASE endpoint is present.
        model.addAttribute("showDataEndpointsReview", !productAccess.supportsOnlyBackup() || isDataEndpointFormPresent(endpointForms));

        // If several forms share a type, the last one's text and field state overwrite the earlier
        // ones; endpoint types other than DATABASE and FILE_SYSTEM are skipped.
        endpointForms.getEndpointFormList().forEach(endpointForm -> {
            EndpointType endpointType = endpointForm.getEndpointType();
            String credentialsFieldState = determineCredentialsFieldState(endpointForm);
            String credentialsMessage = prepareCredentialsMessage(endpointForm);

            if (EndpointType.DATABASE.equals(endpointType)) {
                form.setDataEndpointInfo(prepareEndpointMessage(endpointForm));
                model.addAttribute(DATA_ENDPOINT_CREDENTIALS_FIELD_STATE, credentialsFieldState);
                form.setDataEndpointCredentials(credentialsMessage);
            } else if (EndpointType.FILE_SYSTEM.equals(endpointType)) {
                form.setFileEndpointInfo(prepareEndpointMessage(endpointForm));
                model.addAttribute(FILE_ENDPOINT_CREDENTIALS_FIELD_STATE, credentialsFieldState);
                form.setFileEndpointCredentials(credentialsMessage);
            }
        });
    }

    private boolean isDataEndpointFormPresent(EndpointForms endpointForms) {
        return endpointForms.getEndpointFormList().stream()
                .anyMatch(endpointForm -> EndpointType.DATABASE.equals(endpointForm.getEndpointType()));
    }

    private String determineCredentialsFieldState(EndpointForm endpointForm) {
        // A null or empty username hides the credentials field.
        return StringUtils.hasLength(endpointForm.getUsername()) ? "readonly" : "hidden";
    }

    private String prepareCredentialsMessage(EndpointForm endpointForm) {
        // A null or empty password selects the no-password text; the username is the message
        // argument in both branches.
        if (!StringUtils.hasLength(endpointForm.getPassword())) {
            return messages.getMessage("application.wizard.reviewForm.endpoint.credentialsWithNoPassword",
                    new Object[]{endpointForm.getUsername()});
        } else {
            return messages.getMessage("application.wizard.reviewForm.endpoint.credentialsWithPasswordSet",
                    new Object[]{endpointForm.getUsername()});
        }
    }

    /**
     * Chooses a message key and argument array by endpoint type. Ports are turned into strings
     * with "" + so that MessageFormat does not apply number grouping; for example, 1521 stays
     * "1521" rather than "1,521".
     */
    private String prepareEndpointMessage(EndpointForm endpointForm) {
        if (FormDatabaseType.ORACLE == endpointForm.getType()) {
            // An Oracle endpoint with a service name uses the service template; otherwise the SID
            // template is used. Both keys end in the type code.
            if (endpointForm.getService() != null) {
                Object[] endpointInfoArgs = new Object[]{endpointForm.getType().getCode(), endpointForm.getService(),
                        endpointForm.getServer(), "" + endpointForm.getPort()};
                return messages.getMessage("application.wizard.reviewForm.endpoint.infoService.value" +
                                "." + endpointForm.getType().getCode(),
                        endpointInfoArgs);
            } else {
                Object[] endpointInfoArgs = new Object[]{endpointForm.getType().getCode(), endpointForm.getSid(),
                        endpointForm.getServer(), "" + endpointForm.getPort()};
                return messages.getMessage("application.wizard.reviewForm.endpoint.infoSid.value" +
                                "." + endpointForm.getType().getCode(),
                        endpointInfoArgs);
            }
        } else if (FormDatabaseType.POSTGRES == endpointForm.getType()) {
            // Postgres adds the schema as a fourth argument and uses the prefix key plus its code.
            Object[] endpointInfoArgs = new Object[]{endpointForm.getDatabase(),
                    endpointForm.getServer(), "" + endpointForm.getPort(), endpointForm.getSchema()};
            return messages.getMessage(composeKeyWithApplicationWizardReviewFormDatabaseInfoValuePrefix(endpointForm.getType().getCode()),
                    endpointInfoArgs);
        } else if (endpointForm.getType() == FormDatabaseType.AZURE_STORAGE) {
            // Cloud types resolve their display name from the label key, with the type code as the
            // fallback text, then add the container, workspace or bucket name.
            String cloudStorageName = messages.getMessage(FormDatabaseType.AZURE_STORAGE.getLabelKey(), FormDatabaseType.AZURE_STORAGE.getCode());
            Object[] endpointInfoArgs = new Object[]{cloudStorageName, endpointForm.getAzureContainerName()};
            return messages.getMessage(composeKeyWithApplicationWizardReviewFormDatabaseInfoValuePrefix(endpointForm.getType().getCode()),
                    endpointInfoArgs);
        } else if (endpointForm.getType() == FormDatabaseType.FABRIC_STORAGE) {
            String cloudStorageName = messages.getMessage(FormDatabaseType.FABRIC_STORAGE.getLabelKey(), FormDatabaseType.FABRIC_STORAGE.getCode());
            Object[] endpointInfoArgs = new Object[]{cloudStorageName, endpointForm.getAzureWorkspace()};
            return messages.getMessage(composeKeyWithApplicationWizardReviewFormDatabaseInfoValuePrefix(endpointForm.getType().getCode()),
                    endpointInfoArgs);
        } else if (endpointForm.getType() == FormDatabaseType.S3) {
            String cloudStorageName = messages.getMessage(FormDatabaseType.S3.getLabelKey(), FormDatabaseType.S3.getCode());
            Object[] endpointInfoArgs = new Object[]{cloudStorageName, endpointForm.getS3BucketName()};
            return messages.getMessage(composeKeyWithApplicationWizardReviewFormDatabaseInfoValuePrefix(endpointForm.getType().getCode()),
                    endpointInfoArgs);
        } else if (endpointForm.getType() == FormDatabaseType.GCP_STORAGE) {
            String cloudStorageName = messages.getMessage(FormDatabaseType.GCP_STORAGE.getLabelKey(), FormDatabaseType.GCP_STORAGE.getCode());
            Object[] endpointInfoArgs = new Object[]{cloudStorageName, endpointForm.getGcpBucketName()};
            return messages.getMessage(composeKeyWithApplicationWizardReviewFormDatabaseInfoValuePrefix(endpointForm.getType().getCode()),
                    endpointInfoArgs);
        } else if (endpointForm.getType() == FormDatabaseType.H2) {
            // The built-in and local types show fixed texts with no arguments.
            return messages.getMessage("application.wizard.reviewForm.endpoint.info.builtin");
        } else if (endpointForm.getType() == FormDatabaseType.LOCAL) {
            return messages.getMessage("application.wizard.reviewForm.endpoint.info.local");
        } else if (endpointForm.getType() != null) {
            // Any other known type uses the generic template with code, database, server and port.
            Object[] endpointInfoArgs = new Object[]{endpointForm.getType().getCode(), endpointForm.getDatabase(),
                    endpointForm.getServer(), "" + endpointForm.getPort()};
            return messages.getMessage(APPLICATION_WIZARD_REVIEW_FORM_DATABASE_INFO_VALUE_PREFIX,
                    endpointInfoArgs);
        } else {
            // A null type falls through to the not-available text.
            return messages.getMessage(APPLICATION_WIZARD_REVIEW_FORM_DATABASE_INFO_VALUE_PREFIX_NOT_AVAILABLE);
        }
    }

    /**
     * A code X gives the key "application.wizard.reviewForm.endpoint.info.value.X".
     */
    private String composeKeyWithApplicationWizardReviewFormDatabaseInfoValuePrefix(String dbCode) {
        return APPLICATION_WIZARD_REVIEW_FORM_DATABASE_INFO_VALUE_PREFIX + "." + dbCode;
    }

    /**
     * Choosing NOW summarizes the SMTP host, port and security option and marks the fields
     * readonly; any other choice shows the "later" text and hides the fields.
     */
    private void processNotificationsForm(ReviewForm form, ModelMap model, NotificationForm notificationForm) {
        if (NotificationChoice.NOW == notificationForm.getChoice()) {
            Object[] notificationsInfoArgs = new Object[]{notificationForm.getSmtpHost(), notificationForm.getPort(),
                    notificationForm.getSecurityOption()};
            form.setNotificationsInfo(messages.getMessage("application.wizard.reviewForm.notification.info" +
                            ".value", notificationsInfoArgs));
            model.addAttribute("notificationFieldsState", "readonly");
        } else {
            form.setNotificationsInfo(messages.getMessage("application.wizard.reviewForm.notification.info.later"));
            model.addAttribute("notificationFieldsState", "hidden");
        }

        // Credential text is chosen independently of the choice above. Neither username nor
        // password gives "not entered", a username without a password gives the no-password text,
        // and any password gives the password-set text, even when the username is empty.
        if (!StringUtils.hasLength(notificationForm.getUsername()) &&
                !StringUtils.hasLength(notificationForm.getPassword())) {
            form.setNotificationsCredentials(
                    messages.getMessage("application.wizard.reviewForm.notification.credentialsNotEntered")
            );
        } else if (!StringUtils.hasLength(notificationForm.getPassword())) {
            form.setNotificationsCredentials(
                    messages.getMessage("application.wizard.reviewForm.notification" +
                                    ".credentialsWithNoPassword",
                            new Object[]{notificationForm.getUsername()})
            );
        } else {
            form.setNotificationsCredentials(
                    messages.getMessage("application.wizard.reviewForm.notification" +
                                    ".credentialsWithPasswordSet",
                            new Object[]{notificationForm.getUsername()})
            );
        }
    }

    /**
     * The realm label is always shown. LDAP shows the LDAP server and removes the user info, while
     * any other realm shows the username and removes the LDAP server field.
     */
    private void processSecurityRealmForm(ReviewForm form, ModelMap model, UserForm userForm) {
        form.setSecurityRealm(messages.getMessage(userForm.getSecurityRealm().getLabelKey()));
        if (userForm.getSecurityRealm() == SecurityRealm.LDAP) {
            form.setLdapServer(userForm.getLdapServer());
            model.addAttribute("userInfoState", "removed");
            model.addAttribute("ldapServerState", "readonly");
        } else {
            Object[] userInfoArgs = new Object[]{userForm.getUsername()};
            form.setUserInfo(messages.getMessage("application.wizard.reviewForm.user.info.value", userInfoArgs));
            model.addAttribute("userInfoState", "readonly");
            model.addAttribute("ldapServerState", "removed");
        }
    }

    /**
     * Identifies this controller as the REVIEW step to AbstractWizardController.
     */
    @Override
    protected WizardPageFlow.Page getCurrentPage() {
        return WizardPageFlow.Page.REVIEW;
    }

}
