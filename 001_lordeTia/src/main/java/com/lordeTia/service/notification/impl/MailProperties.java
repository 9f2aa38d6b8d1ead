/*
 * Converts SMTP settings into the flat key/value properties stored by the config service and reads
 * them back into an SmtpForm. The security choice is encoded across two keys, and the password is
 * encrypted on the way in and decrypted on the way out. The sender address is resolved through one
 * shared fallback chain. That chain reads either from the config service or from the properties
 * accessor's current values.
 */
package com.lordeTia.service.notification.impl;

import com.google.common.collect.ImmutableList;
import com.lordeTia.security.PasswordEncryptor;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.web.settings.form.SmtpForm;
import com.lordeTia.web.wizard.datatest.SmtpConnectionInfo;
import com.lordeTia.web.wizard.form.SmtpSecurityChoice;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MailProperties {

    @Autowired
    private ConfigService configService;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Autowired
    private PasswordEncryptor passwordEncryptor;

    /**
     * The six keys read back by loadProperties; auth, sending.enabled and sender are written but
     * not read into the form.
     */
    private static final ImmutableList<String> PROPERTY_KEYS_TO_LOAD = ImmutableList.of(
            "lordetia.mail.server.host",
            "lordetia.mail.server.port",
            "lordetia.mail.server.username",
            "lordetia.mail.server.password",
            "lordetia.mail.server.starttls",
            "lordetia.mail.server.sslSocketFactory"
    );

    /**
     * Builds the full enabled property set; the result also carries sending.enabled=true and a
     * sender resolved against the settings' username.
     */
    public Properties buildProperties(SmtpServerSettings settings) {
        Properties properties = new Properties();
        properties.setProperty("lordetia.mail.server.host", settings.getSmtpHost());
        properties.setProperty("lordetia.mail.server.port", settings.getPort());
        properties.setProperty("lordetia.mail.server.username", StringUtilsExtension.getNonNullString(settings.getUsername()));
        // The password is passed through getNonNullString and then encrypted, with the property
        // key given as the second argument; loadProperties calls decrypt with the same key.
        properties.setProperty("lordetia.mail.server.password", passwordEncryptor.encrypt(StringUtilsExtension.getNonNullString(settings.getPassword()), "lordetia.mail.server.password"));

        // Stored as the string "true" only for STARTTLS; SSL and NONE both store "false".
        properties.setProperty("lordetia.mail.server.starttls", Boolean.toString(settings.getSecurityOptionAsEnum() == SmtpSecurityChoice.STARTTLS));
        // For SSL the configured socket factory class name is stored, otherwise an empty string;
        // loadProperties treats any text here as SSL.
        properties.setProperty("lordetia.mail.server.sslSocketFactory", settings.getSecurityOptionAsEnum() == SmtpSecurityChoice.SSL ? propertiesAccessor.getProperty("lordetia.mail.socketFactory.class", String.class) : "");

        // Auth is on when either the username or the password has text, so a password with no
        // username still sets auth=true.
        boolean setAuth = StringUtilsExtension.hasText(settings.getUsername()) || StringUtilsExtension.hasText(settings.getPassword());
        properties.setProperty("lordetia.mail.server.auth", Boolean.toString(setAuth));

        properties.setProperty("lordetia.mail.sender", loadSenderMailFromDb(settings));
        properties.setProperty("lordetia.mail.sending.enabled", "true");
        return properties;
    }

    /**
     * Writes only starttls and sending.enabled, both "false"; host, port, credentials and sender
     * are not included.
     */
    public Properties buildPropertiesDisabled() {
        Properties properties = new Properties();
        properties.setProperty("lordetia.mail.server.starttls", Boolean.FALSE.toString());
        properties.setProperty("lordetia.mail.sending.enabled", Boolean.FALSE.toString());
        return properties;
    }

    public SmtpForm loadProperties() {
        Properties properties = configService.loadPropertiesByKey(PROPERTY_KEYS_TO_LOAD);
        SmtpForm smtpForm = new SmtpForm();
        smtpForm.setSmtpHost(properties.getProperty("lordetia.mail.server.host"));
        smtpForm.setPort(properties.getProperty("lordetia.mail.server.port"));
        smtpForm.setUsername(properties.getProperty("lordetia.mail.server.username"));

        // SSL is checked first, so a non-empty socket factory wins even if starttls is also
        // "true"; starttls matches case-insensitively, and anything else yields NONE.
        if (StringUtilsExtension.hasText(properties.getProperty("lordetia.mail.server.sslSocketFactory"))) {
            smtpForm.setSecurityOptionAsEnum(SmtpSecurityChoice.SSL);
        } else if ("true".equalsIgnoreCase(properties.getProperty("lordetia.mail.server.starttls"))) {
            smtpForm.setSecurityOptionAsEnum(SmtpSecurityChoice.STARTTLS);
        } else {
            smtpForm.setSecurityOptionAsEnum(SmtpSecurityChoice.NONE);
        }

        smtpForm.setPassword(passwordEncryptor.decrypt(properties.getProperty("lordetia.mail.server.password"), "lordetia.mail.server.password"));
        return smtpForm;
    }

    /**
     * All nine keys this class can write, including auth, sending.enabled and sender, which
     * loadProperties does not read.
     */
    public ImmutableList<String> getAllProperties() {
        return ImmutableList.<String>of(
                "lordetia.mail.server.host",
                "lordetia.mail.server.port",
                "lordetia.mail.server.username",
                "lordetia.mail.server.password",
                "lordetia.mail.server.auth",
                "lordetia.mail.server.starttls",
                "lordetia.mail.server.sslSocketFactory",
                "lordetia.mail.sending.enabled",
                "lordetia.mail.sender"
        );
    }

    public String loadSenderMailFromDb(SmtpConnectionInfo info) {
        return loadSenderMailFromDb(info.getUsername());
    }

    public String loadSenderMailFromDb(SmtpServerSettings settings) {
        return loadSenderMailFromDb(settings.getUsername());
    }

    /**
     * Unlike the FromDb overloads, this reads both the username and the sender values from the
     * properties accessor, with empty-string defaults.
     */
    public String getSenderMailProperty() {
        return getSenderMailCached(propertiesAccessor.getProperty("lordetia.mail.server.username", ""));
    }

    /**
     * Reads the explicit and default sender entries through the config service, then applies the
     * shared fallback order.
     */
    private String loadSenderMailFromDb(String username) {
        String mailSender = configService.findPropertyByKey("lordetia.mail.sender").getValue();
        String defaultSender = configService.findPropertyByKey("lordetia.mail.sender.default").getValue();

        return getSenderMail(mailSender, defaultSender, username);
    }

    private String getSenderMailCached(String username) {
        String mailSender = propertiesAccessor.getProperty("lordetia.mail.sender", "");
        String defaultSender = propertiesAccessor.getProperty("lordetia.mail.sender.default", "");

        return getSenderMail(mailSender, defaultSender, username);
    }

    /**
     * The sender is chosen in this order: an explicit sender with text, then the username if it
     * looks like an address, then the default sender, then a fixed literal. For example, an empty
     * sender with username "admin" and an empty default falls through to the literal.
     */
    private String getSenderMail(String sender, String defaultSender, String username) {
        if (StringUtilsExtension.hasText(sender)) {
            return sender;
        } else if (StringUtilsExtension.getNonNullString(username).matches(".+@.+")) {
            return StringUtilsExtension.getNonNullString(username);
        } else if (StringUtilsExtension.hasText(defaultSender)) {
            return defaultSender;
        } else {
            return "lordetia@localhost";
        }
    }

}
