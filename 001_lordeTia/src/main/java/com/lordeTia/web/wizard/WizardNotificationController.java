/*
 * Handles the notification step of the wizard. The form comes from getNotificationForm on each
 * request, and GET adds the page list and current page name before rendering. On next, the form is
 * validated only when its choice is NOW; it is then stored and the wizard redirects to the user
 * page. The back link always leads to the file endpoints page.
 */
package com.lordeTia.web.wizard;

import com.lordeTia.web.wizard.form.NotificationChoice;
import com.lordeTia.web.wizard.form.NotificationForm;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;

@Controller
public class WizardNotificationController extends AbstractWizardController {

    private static final String VIEW_NAME = "wizard.notification";

    /**
     * Runs before each handler. A stored form is copied and its password is decrypted under the
     * mail server password key for display. Without one, defaults apply: choice from a property
     * defaulting to LATER (an unknown name makes valueOf throw), the required lordeTia.host as
     * SMTP host, and port "25".
     */
    @ModelAttribute("notificationForm")
    public NotificationForm getNotificationForm() {
        NotificationForm notificationForm = new NotificationForm();
        if (getWizardDataStore().getNotificationForm() != null) {
            notificationForm = getWizardDataStore().getNotificationForm().copy();
            notificationForm.setPassword(passwordEncryptor.decrypt(notificationForm.getPassword(), "lordetia.mail.server.password"));
        } else {
            notificationForm.setChoice(NotificationChoice.valueOf(propertiesAccessor.getProperty("wizard.defaults.notification.choice", "LATER")));
            notificationForm.setSmtpHost(propertiesAccessor.getRequiredProperty("lordeTia.host"));
            notificationForm.setPort(propertiesAccessor.getProperty("wizard.defaults.notification.smtpPort", String.class, "25"));
        }
        return notificationForm;
    }

    @GetMapping("/wizard/notification")
    public String showPage(@ModelAttribute("notificationForm") NotificationForm form, ModelMap model) {
        model.addAttribute("pages", getPages());
        model.addAttribute("currentPageName", getCurrentPageName());
        return VIEW_NAME;
    }

    @PostMapping(value = "/wizard/notification", params="action=next")
    public String nextPage(@ModelAttribute("notificationForm") NotificationForm form, BindingResult bindingResult, ModelMap model) {
        // Any other choice, including null, skips validation, so the form is stored as submitted.
        if (NotificationChoice.NOW == form.getChoice()) {
            validate(form, bindingResult);
            if (bindingResult.hasErrors()) {
                // Going through showPage adds the page list again, and the bound form and its
                // errors stay in the model.
                return showPage(form, model);
            }
        }
        // Replaces any previously stored notification form with the one just bound.
        getWizardDataStore().setNotificationForm(form);
        return "redirect:/wizard/user";
    }

    @ModelAttribute("backLinkUrl")
    public String backLinkUrl() {
        // Fixed, with no check of the license as on the file endpoints page.
        return WizardPageFlow.Page.FILE_ENDPOINTS.getUrl();
    }

    @Override
    protected WizardPageFlow.Page getCurrentPage() {
        return WizardPageFlow.Page.NOTIFICATIONS;
    }
}
