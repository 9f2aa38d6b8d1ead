/*
 * Maps SMTP security options to message-key labels and string codes.
 */
package com.lordeTia.web.wizard.form;

public enum SmtpSecurityChoice {
    NONE("application.settings.smtpForm.none"),
    STARTTLS("application.settings.smtpForm.starttls"),
    SSL("application.settings.smtpForm.ssl");

    private final String label;

    private SmtpSecurityChoice(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return name();
    }

    /**
     * A null or empty name returns defaultChoice. Any other name goes to Enum.valueOf, which is
     * case-sensitive and throws IllegalArgumentException for an unknown name such as "tls".
     */
    public static SmtpSecurityChoice valueOf(String name, SmtpSecurityChoice defaultChoice) {
        return (name == null || name.isEmpty()) ? defaultChoice : valueOf(name);
    }
}
