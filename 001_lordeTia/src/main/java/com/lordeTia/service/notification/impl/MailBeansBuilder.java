/*
 * Declares three builders: JavaMail properties from SMTP connection details, a mail sender for
 * those details, and base JavaMail properties from a Spring Environment.
 */
package com.lordeTia.service.notification.impl;

import com.lordeTia.web.wizard.datatest.SmtpConnectionInfo;

import java.util.Properties;

import org.springframework.core.env.Environment;
import org.springframework.mail.javamail.JavaMailSender;

public interface MailBeansBuilder {
    Properties build(SmtpConnectionInfo connectionInfo);

    JavaMailSender buildJavaMailSender(SmtpConnectionInfo connectionInfo);

    Properties buildJavaMailProperties(Environment environment);
}
