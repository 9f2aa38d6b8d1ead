package com.lordeTia.auth.provider.saml.spi;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;

/**
 * Called after SSO log-in and log-out, e.g. to audit them.
 */
public interface LoginLogoutCallback {

    /**
     * Called once the authentication is in the security context.
     */
    void afterLoginSuccess();

    /**
     * Called once the failure is stored in the session.
     */
    void afterLoginFailure(HttpServletRequest request, Exception exception);

    void afterLogoutSuccess(Authentication authentication);
}
