/*
 * Lists the Snowflake authentication methods, each with a label key, and parses a stored code back
 * into a constant.
 */
package com.lordeTia.database.jdbc.driver.snowflake;

import java.util.Optional;

public enum SnowflakeAuthenticationChoice {
    KEY_PAIR("application.settings.endpointForm.snowflake.authentication.keyPair"),
    PAT("application.settings.endpointForm.snowflake.authentication.pat"),
    USERNAME_PASSWORD("application.settings.endpointForm.snowflake.authentication.usernamePassword");

    private final String label;

    SnowflakeAuthenticationChoice(String label) {
        this.label = label;
    }

    public String getCode() {
        return name();
    }

    public String getLabel() {
        return label;
    }

    /**
     * This is the inverse of getCode, which returns name(). Null gives an empty Optional, but
     * unknown or differently cased text makes valueOf throw IllegalArgumentException.
     */
    public static Optional<SnowflakeAuthenticationChoice> fromString(String text) {
        if (text == null) return Optional.empty();
        return Optional.of(SnowflakeAuthenticationChoice.valueOf(text));
    }
}
