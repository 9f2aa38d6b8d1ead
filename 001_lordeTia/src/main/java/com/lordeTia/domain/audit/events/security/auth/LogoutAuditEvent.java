/*
 * Audit event for a logout, recording the username along with the parent's security realm; getData
 * emits both as labelled pairs, and toString appends the username and the realm in parentheses to
 * the inherited toStringPrefix.
 */
package com.lordeTia.domain.audit.events.security.auth;

import com.lordeTia.domain.identity.SecurityRealm;

public class LogoutAuditEvent extends AuthAuditEvent {

    private final String username;

    public LogoutAuditEvent(SecurityRealm securityRealm, String username) {
        super(securityRealm);
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String getData() {
        return getData("username", username, "securityRealm", getSecurityRealm()).toString();
    }

    @Override
    public String toString() {
        return toStringPrefix() + ": " + username + "(" + getSecurityRealm() + ")";
    }
}
