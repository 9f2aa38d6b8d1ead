package com.lordeTia.web.wizard.datatest;

import com.lordeTia.service.notification.impl.SmtpServerSettings;

/**
 * The SMTP settings posted to the connection tester, with the address a test e-mail goes to
 * (none is sent when it is empty).
 */
public class SmtpConnectionInfo extends SmtpServerSettings {

    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
