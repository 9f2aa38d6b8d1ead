/*
 * Holds the SMTP connection settings as plain strings set one by one; the security choice can be
 * read and written either as raw text or as the SmtpSecurityChoice enum, converting between the
 * two.
 */
package com.lordeTia.service.notification.impl;

import com.lordeTia.web.wizard.form.SmtpSecurityChoice;

/**
 * The SMTP server the notifications are sent through. The security option is held as the
 * SmtpSecurityChoice name; an empty one means NONE.
 */
public class SmtpServerSettings {

    private String smtpHost;
    /**
     * Port is kept as text, so it is not checked for being a number here.
     */
    private String port;
    private String username;
    private String password;
    private String securityOption;

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSecurityOption() {
        return securityOption;
    }

    public void setSecurityOption(String securityOption) {
        this.securityOption = securityOption;
    }

    /**
     * Converts the stored text on each call, with NONE passed to valueOf as the fallback.
     */
    public SmtpSecurityChoice getSecurityOptionAsEnum() {
        return SmtpSecurityChoice.valueOf(securityOption, SmtpSecurityChoice.NONE);
    }

    /**
     * Stores the choice's code rather than the enum itself; null clears the option.
     */
    public void setSecurityOptionAsEnum(SmtpSecurityChoice securityOption) {
        this.securityOption = securityOption != null ? securityOption.getCode() : null;
    }
}
