/*
 * Wizard notification form that adds to the inherited SMTP settings a choice of whether
 * notifications are set up now or later.
 */
package com.lordeTia.web.wizard.form;

import com.lordeTia.service.notification.impl.SmtpServerSettings;

import java.util.Arrays;
import java.util.List;

public class NotificationForm extends SmtpServerSettings {

    private NotificationChoice choice;

    /**
     * Built on each call in declaration order, LATER then NOW, as a fixed-size list.
     */
    public List<NotificationChoice> getChoices() {
        return Arrays.asList(NotificationChoice.values());
    }

    public NotificationChoice getChoice() {
        return choice;
    }

    public void setChoice(NotificationChoice choice) {
        this.choice = choice;
    }

    public NotificationForm copy() {
        NotificationForm newForm = new NotificationForm();
        // The choice is set directly, and the SMTP values are carried over through the inherited
        // getters and setters: host, port, username, password and security option.
        newForm.choice = this.choice;
        newForm.setSmtpHost(this.getSmtpHost());
        newForm.setPort(this.getPort());
        newForm.setUsername(this.getUsername());
        newForm.setPassword(this.getPassword());
        newForm.setSecurityOption(this.getSecurityOption());
        return newForm;
    }

}
