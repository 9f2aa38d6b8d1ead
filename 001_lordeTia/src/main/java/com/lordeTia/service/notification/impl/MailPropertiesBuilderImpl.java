/*
 * Turns SMTP connection details and the Spring Environment into JavaMail "mail.smtp.*" properties
 * and a JavaMailSenderImpl. buildJavaMailProperties supplies the base values and any extra pairs
 * from configuration. build then overwrites the auth, TLS, socket factory and timeout keys from
 * the connection info. buildJavaMailSender combines host, port and credentials with that result.
 */
package com.lordeTia.service.notification.impl;

import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.web.wizard.datatest.SmtpConnectionInfo;
import com.lordeTia.web.wizard.form.SmtpSecurityChoice;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.stereotype.Component;

@Component
public class MailPropertiesBuilderImpl implements MailBeansBuilder {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${lordetia.mail.socketFactory.class}")
    private String socketFactory;

    /**
     * Kept as a String because it is copied straight into the three timeout properties; it
     * defaults to 30000 ms when the key is absent.
     */
    @Value("${lordetia.mail.tester.timeoutMillis:30000}")
    private String timeoutMillis;

    @Autowired
    private Environment env;

    @Override
    public Properties build(SmtpConnectionInfo connectionInfo) {
        // The Environment values are applied first and overwritten below, so for auth, starttls
        // and socketFactory the connection info wins, even over extra pairs in
        // lordetia.mail.javaMailProperties.
        Properties mailProperties = buildJavaMailProperties(env);
        // Auth depends on the username only; a password without a username leaves auth off.
        boolean setAuth = StringUtilsExtension.hasText(connectionInfo.getUsername());

        mailProperties.setProperty("mail.smtp.auth", Boolean.toString(setAuth));

        // A security option that is missing or not recognised is treated as NONE, which disables
        // both STARTTLS and the SSL socket factory.
        SmtpSecurityChoice smtpSecurityChoice = SmtpSecurityChoice.valueOf(connectionInfo.getSecurityOption(), SmtpSecurityChoice.NONE);
        boolean useStartTls = smtpSecurityChoice == SmtpSecurityChoice.STARTTLS;
        boolean useSsl = smtpSecurityChoice == SmtpSecurityChoice.SSL;

        mailProperties.setProperty("mail.smtp.starttls.enable", Boolean.toString(useStartTls));
        mailProperties.setProperty("mail.smtp.socketFactory.class", useSsl ? socketFactory : "");

        mailProperties.setProperty("mail.smtp.connectiontimeout", timeoutMillis);
        mailProperties.setProperty("mail.smtp.writetimeout", timeoutMillis);
        mailProperties.setProperty("mail.smtp.timeout", timeoutMillis);
        return mailProperties;

    }

    @Override
    public JavaMailSender buildJavaMailSender(SmtpConnectionInfo connectionInfo) {
        JavaMailSenderImpl mailSenderForConnectionTest = new JavaMailSenderImpl();
        mailSenderForConnectionTest.setHost(connectionInfo.getSmtpHost());
        // The port string is parsed here, so a blank or non-numeric port throws
        // NumberFormatException before any connection is attempted.
        mailSenderForConnectionTest.setPort(Integer.parseInt(connectionInfo.getPort()));
        mailSenderForConnectionTest.setUsername(connectionInfo.getUsername());
        mailSenderForConnectionTest.setPassword(connectionInfo.getPassword());
        Properties mailProperties = build(connectionInfo);
        mailSenderForConnectionTest.setJavaMailProperties(mailProperties);
        return mailSenderForConnectionTest;
    }

    @Override
    public Properties buildJavaMailProperties(Environment env) {
        Properties javaMailProperties = new Properties();
        javaMailProperties.setProperty("mail.smtp.auth", env.getProperty("lordetia.mail.server.auth", "true"));
        javaMailProperties.setProperty("mail.smtp.socketFactory.class", env.getProperty("lordetia.mail.server.sslSocketFactory", ""));
        javaMailProperties.setProperty("mail.smtp.starttls.enable", env.getProperty("lordetia.mail.server.starttls", "false"));

        // Additional properties are given as "key=value" pairs separated by commas
        String[] keyVals = env.getProperty("lordetia.mail.javaMailProperties", "").trim().split(",");
        for (String keyVal : keyVals) {
            if (keyVal != null && keyVal.contains("=")) {
                keyVal = keyVal.trim();
                String[] chunks = keyVal.split("=", 2);
                if (chunks[0] != null && !chunks[0].isEmpty()) {
                    logger.info("Settings additional JavaMail property: {}={}", chunks[0], chunks[1]);
                    javaMailProperties.setProperty(chunks[0], chunks[1]);
                }
            }
        }
        return javaMailProperties;
    }
}
