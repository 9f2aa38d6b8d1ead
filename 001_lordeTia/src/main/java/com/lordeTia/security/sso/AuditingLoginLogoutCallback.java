/*
 * Writes audit records for SAML login and logout through AuditService. A successful login records
 * the current user's login under the SSO realm. A failed login builds its record from the
 * authentication exception stored in the HTTP session, and logout is handed to LogoutAudit.
 */
package com.lordeTia.security.sso;

import com.lordeTia.auth.provider.saml.spi.LoginLogoutCallback;
import com.lordeTia.domain.audit.events.security.auth.LoginAuditEvent;
import com.lordeTia.domain.audit.events.security.auth.LoginFailureAuditEvent;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.LordeTiaSecurityUtils;
import com.lordeTia.security.authentication.LocalAccountRequiredAuthenticationException;
import com.lordeTia.security.logout.LogoutAudit;
import com.lordeTia.service.audit.AuditService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.WebAttributes;
import org.springframework.stereotype.Component;

/**
 * Auditing of login and logout
 */
@Component
public class AuditingLoginLogoutCallback implements LoginLogoutCallback {

    private final AuditService auditService;

    private final LogoutAudit logoutAudit;

    @Autowired
    public AuditingLoginLogoutCallback(AuditService auditService, LogoutAudit logoutAudit) {
        this.auditService = auditService;
        this.logoutAudit = logoutAudit;
    }

    @Override
    public void afterLoginSuccess() {
        // The audited user name is taken from LordeTiaSecurityUtils.getCurrentUserLogin at the
        // moment of the callback.
        auditService.auditEvent(new LoginAuditEvent(SecurityRealm.SSO, LordeTiaSecurityUtils.getCurrentUserLogin()));
    }

    @Override
    public void afterLoginFailure(HttpServletRequest request, Exception exception) {
        // These defaults are what gets audited when the session or its stored exception is
        // missing.
        String errorMessage = "";
        String username = "unknown";
        // getSession(false) avoids creating a new session just to look for the stored exception; a
        // null session leaves the defaults in place.
        HttpSession session = request.getSession(false);
        boolean containsException = session != null && session.getAttribute(WebAttributes.AUTHENTICATION_EXCEPTION) != null;
        if (containsException) {
            // Spring Security keeps the last authentication exception in the session under
            // WebAttributes.AUTHENTICATION_EXCEPTION. The message used here comes from that stored
            // value, and getMessage may return null.
            Object ex = session.getAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);
            if (ex instanceof Exception) {
                errorMessage = ((Exception) ex).getMessage();
            }
            // Only LocalAccountRequiredAuthenticationException carries a username; any other
            // exception leaves the name as "unknown".
            if (ex instanceof LocalAccountRequiredAuthenticationException) {
                username = ((LocalAccountRequiredAuthenticationException) ex).getUsername();
            }
        }
        auditService.auditEvent(new LoginFailureAuditEvent(SecurityRealm.SSO, username, errorMessage));
    }

    @Override
    public void afterLogoutSuccess(Authentication authentication) {
        // Logout auditing is handed to LogoutAudit together with the authentication that just
        // ended.
        logoutAudit.auditLogout(authentication);
    }
}
