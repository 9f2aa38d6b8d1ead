package com.lordeTia.auth.provider.saml.spi;

/**
 * Whether the SAML messages exchanged with the identity provider are written to the log.
 */
public class Logging {

    public enum SamlMessagesLogging {
        DISABLED,
        ENABLED
    }

    private final SamlMessagesLogging samlMessages;

    public Logging(SamlMessagesLogging samlMessages) {
        this.samlMessages = samlMessages;
    }

    public boolean isSamlMessagesLogged() {
        return samlMessages == SamlMessagesLogging.ENABLED;
    }
}
