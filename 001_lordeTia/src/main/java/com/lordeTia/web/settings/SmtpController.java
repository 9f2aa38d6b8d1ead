/*
 * Serves the SMTP settings page under notifications. MailProperties builds the form from stored
 * settings on every request and turns a saved form back into properties. A GET adds a warning when
 * mail sending is switched off. A save validates the form, stores the built properties as
 * user-defined and hands the full list of mail property names to PropertyChangeHandler.
 */
package com.lordeTia.web.settings;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.web.ValidationControllerSupport;
import com.lordeTia.restart.PropertyChangeHandler;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.notification.impl.MailProperties;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.form.SmtpForm;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;

@Controller
@Breadcrumb(
        url = "/settings/notifications/smtp",
        key = "breadcrumb.settings.notification.smtp",
        parent = NotificationSettingsController.class)
public class SmtpController extends ValidationControllerSupport {

    private static final String PAGE_URL = "/settings/notifications/smtp";
    private static final String VIEW_NAME = "settings.smtp";

    @Autowired
    private ConfigService configService;
    @Autowired
    private PropertyChangeHandler propertyChangeHandler;
    @Autowired
    private PropertiesAccessor propertiesAccessor;
    @Autowired
    private MailProperties mailProperties;

    /**
     * Runs before each handler here, so a save binds request parameters onto the stored settings.
     */
    @ModelAttribute("smtpForm")
    public SmtpForm getSmtpForm() {
        return mailProperties.loadProperties();
    }

    @GetMapping(PAGE_URL)
    public String showPage() {
        // Defaults to true, so a missing property counts as enabled and the warning appears only
        // when the property is false.
        boolean emailDisabled = !propertiesAccessor.getProperty("lordetia.mail.sending.enabled", Boolean.class, true);
        if (emailDisabled) {
            MessageContextHolder.getMessageContext()
                    .addWarning("application.settings.notifications.emailDisabled");
        }
        return VIEW_NAME;
    }

    @PostMapping(value = PAGE_URL, params = "action=save")
    public String nextPage(@ModelAttribute("smtpForm") SmtpForm form, BindingResult bindingResult) {
        validate(form, bindingResult);
        // On errors the view is rendered directly instead of redirecting, so the binding errors
        // stay with the form.
        if (bindingResult.hasErrors()) {
            return VIEW_NAME;
        }
        Properties properties = mailProperties.buildProperties(form);
        configService.createOrUpdatePropertiesUserDefined(properties);
        // Every mail property name is passed, not only the ones that changed.
        propertyChangeHandler.handlePropertyChange(mailProperties.getAllProperties());

        MessageContextHolder.getMessageContext()
                .addSuccess("application.settings.smtpForm.successfullySaved");
        return "redirect:" + PAGE_URL;
    }
}
