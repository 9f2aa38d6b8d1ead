/*
 * Audit event for a successful login, recording the username along with the security realm held by
 * the parent. getData emits both as labelled pairs, and toString gives the class's simple name,
 * then the username with the realm in parentheses.
 */
package com.lordeTia.domain.audit.events.security.auth;

import com.lordeTia.domain.identity.SecurityRealm;

public class LoginAuditEvent extends AuthAuditEvent {

    private final String username;

    public LoginAuditEvent(SecurityRealm securityRealm, String username) {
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
        return getClass().getSimpleName() + ": " + username + "(" + getSecurityRealm() + ")";
    }
}
