/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.mail;

import java.util.Locale;

/**
 * Sends mails whose text comes from a template.
 */
public interface MailService {

    /**
     * Renders the named template for the locale with the params' merge objects and sends it.
     *
     * @throws MailPreparationException when the mail cannot be prepared or sent
     */
    void send(MailParams params, String templateName, Locale locale);
}
