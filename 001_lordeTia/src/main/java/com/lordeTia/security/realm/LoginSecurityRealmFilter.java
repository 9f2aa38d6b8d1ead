/*
 * Decides which security realm a request logs into and publishes it through
 * LoginSecurityRealmHolder for the rest of the filter chain, then clears it. API calls are forced
 * to DATABASE when the primary realm is SSO. Otherwise the "securityRealm" request parameter picks
 * the realm.
 */
package com.lordeTia.security.realm;

import com.lordeTia.domain.identity.SecurityRealm;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class LoginSecurityRealmFilter implements Filter {

    public static final String LOGIN_SECURITY_REALM_ATTR = "securityRealm";

    @Autowired
    private SecurityRealmProvider securityRealmProvider;


    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            SecurityRealm securityRealmToUse = null;

            Object isApiCallAttr = request.getAttribute("isApiCall");
            // When the attribute is present it must be a Boolean, or the cast throws.
            Boolean isApiCall = isApiCallAttr != null ? (Boolean) isApiCallAttr : null;
            if (isApiCall != null
                    && isApiCall
                    && securityRealmProvider.getPrimary() == SecurityRealm.SSO) {

                securityRealmToUse = SecurityRealm.DATABASE;
            } else {
                String securityRealm = request.getParameter(LOGIN_SECURITY_REALM_ATTR);
                if (securityRealm != null) {
                    // valueOf needs an exact constant name and throws IllegalArgumentException
                    // otherwise; for example, "sso" fails.
                    securityRealmToUse = SecurityRealm.valueOf(securityRealm);
                }
            }

            if (securityRealmToUse != null) {
                // When nothing is set here, getLoggingIn falls back to the primary realm.
                LoginSecurityRealmHolder.set(securityRealmToUse);
            }
            chain.doFilter(request, response);

        } finally {
            // Runs even when parsing or a later filter throws, so the thread-local never carries
            // over into another request on a reused thread.
            LoginSecurityRealmHolder.clear();
        }
    }
}
