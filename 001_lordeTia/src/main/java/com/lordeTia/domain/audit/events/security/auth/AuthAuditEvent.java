/*
 * Base for the login, login-failure and logout events, holding the security realm used for
 * authentication; subclasses read it through getSecurityRealm for their data and text.
 */
package com.lordeTia.domain.audit.events.security.auth;

import com.lordeTia.domain.audit.events.security.SecurityAuditEvent;
import com.lordeTia.domain.identity.SecurityRealm;

public class AuthAuditEvent extends SecurityAuditEvent {

    private final SecurityRealm securityRealm;

    public AuthAuditEvent(SecurityRealm securityRealm) {
        this.securityRealm = securityRealm;
    }

    public SecurityRealm getSecurityRealm() {
        return securityRealm;
    }

}
