/*
 * The two authentication modes the client supports, basic and OAuth2, each paired with a
 * human-readable name.
 */
package com.lordeTia.ws.httpclient;

public enum AuthType {
    BASIC("Basic"), OAUTH2("OAuth2");

    private final String humanReadableName;

    AuthType(String humanReadableName) {
        this.humanReadableName = humanReadableName;
    }

    public String getHumanReadableName() {
        return humanReadableName;
    }
}
