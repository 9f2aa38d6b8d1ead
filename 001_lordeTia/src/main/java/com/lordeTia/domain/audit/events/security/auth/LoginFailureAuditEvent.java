/*
 * Audit event for a failed login that carries a username, a realm and an optional error message.
 * The two-argument constructor passes an empty message, and a null message is also stored as
 * empty, so errorMessage is never null and toString can call isEmpty on it without a null check.
 * getData always includes the message pair, even when it is empty.
 */
package com.lordeTia.domain.audit.events.security.auth;

import com.lordeTia.domain.identity.SecurityRealm;

import java.util.Objects;

public class LoginFailureAuditEvent extends AuthAuditEvent {

    private final String username;
    private final String errorMessage;

    public LoginFailureAuditEvent(SecurityRealm securityRealm, String username) {
        this(securityRealm, username, "");
    }

    public LoginFailureAuditEvent(SecurityRealm securityRealm, String username, String errorMessage) {
        super(securityRealm);
        this.username = username;
        this.errorMessage = Objects.requireNonNullElse(errorMessage, "");
    }

    public String getUsername() {
        return username;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getData() {
        return getData("username", username, "securityRealm", getSecurityRealm(), "errorMessage", errorMessage).toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(toStringPrefix());
        sb.append(": ").append(username).append(" (").append(getSecurityRealm()).append(")");
        // The error suffix appears only for a non-empty message, giving for example "…: user1
        // (REALM), error: locked" rather than "…: user1 (REALM)".
        if (!errorMessage.isEmpty()) {
            sb.append(", error: ").append(errorMessage);
        }
        return sb.toString();
    }
}
