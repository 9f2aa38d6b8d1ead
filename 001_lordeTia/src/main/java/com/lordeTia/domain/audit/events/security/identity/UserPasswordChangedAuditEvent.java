/*
 * Audit event noting that a user's password changed; it records only the username, and getData
 * emits that single pair.
 */
package com.lordeTia.domain.audit.events.security.identity;

public class UserPasswordChangedAuditEvent extends IdentityAuditEvent {

    private final String username;

    public UserPasswordChangedAuditEvent(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String getData() {
        return getData("username", username).toString();
    }

}
