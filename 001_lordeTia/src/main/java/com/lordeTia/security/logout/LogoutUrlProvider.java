/*
 * Chooses where to send a user on logout, based on the realm they signed in with. Each registered
 * LogoutOptions is asked in list order, and "/logout" is the fallback.
 */
package com.lordeTia.security.logout;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.realm.SecurityRealmProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LogoutUrlProvider {

    private static final String DEFAULT_URL = "/logout";

    private final List<LogoutOptions> logoutOptions;
    private final SecurityRealmProvider securityRealmProvider;

    @Autowired(required = false)
    public LogoutUrlProvider(List<LogoutOptions> logoutOptions, SecurityRealmProvider securityRealmProvider) {
        // A null list becomes an empty one, so getUrl then always yields DEFAULT_URL.
        this.logoutOptions = Objects.requireNonNullElseGet(logoutOptions, () -> new ArrayList<>(0));
        this.securityRealmProvider = securityRealmProvider;
    }

    @Autowired(required = false)
    public LogoutUrlProvider(SecurityRealmProvider securityRealmProvider) {
        // Delegates with no options.
        this(null, securityRealmProvider);
    }


    public String getUrl() {
        SecurityRealm securityRealm = securityRealmProvider.getAuthenticatedWith();
        // The first match wins, so list order decides between options that support the same realm.
        // For example, if no option matches SSO, an SSO user gets "/logout".
        for (LogoutOptions logoutOption : logoutOptions) {
            if (logoutOption.supports(securityRealm)) {
                return logoutOption.getUrl();
            }
        }
        return DEFAULT_URL;
    }
}
