/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.mail;

/**
 * A mail that could not be prepared or sent: missing or failing template, unreadable attachment,
 * bad address, or a failure reported by the mail server.
 */
public class MailPreparationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MailPreparationException(String message) {
        super(message);
    }

    public MailPreparationException(String message, Throwable cause) {
        super(message, cause);
    }
}
