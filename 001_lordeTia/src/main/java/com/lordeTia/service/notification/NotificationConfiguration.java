/*
 * Builds the JavaMailSender bean from environment properties. Defaults are host localhost, port
 * 25, and an empty username and password. Extra JavaMail settings come from MailBeansBuilder.
 */
package com.lordeTia.service.notification;

import com.lordeTia.service.notification.impl.MailBeansBuilder;

import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

public class NotificationConfiguration {

    @Bean
    public JavaMailSender embeddedJavaMailSender(Environment env, MailBeansBuilder mailBeansBuilder) {
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost(env.getProperty("lordetia.mail.server.host", "localhost"));
        // The port is converted to Integer, so a non-numeric value makes bean creation fail.
        sender.setPort(env.getProperty("lordetia.mail.server.port", Integer.class, 25));
        sender.setUsername(env.getProperty("lordetia.mail.server.username", ""));
        sender.setPassword(env.getProperty("lordetia.mail.server.password", ""));
        sender.setJavaMailProperties(mailBeansBuilder.buildJavaMailProperties(env));

        return sender;
    }
}
