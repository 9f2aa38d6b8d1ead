/*
 * Holds the embedded application context for SSO and creates it only when SSO is the primary
 * security realm. When a lookup of the SAML provider or the SSO user details service fails, it
 * returns no-op replacements so callers still get a bean. It also extends the parent's list of
 * refreshable properties with realm, role fallback, proxy and SSO property names.
 */
package com.lordeTia.security.sso;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.restart.EmbeddedContextHolder;
import com.lordeTia.security.authentication.NoopAuthenticationProvider;
import com.lordeTia.security.impl.NoopLordeTiaUserDetailsService;
import com.lordeTia.security.realm.SecurityRealmProvider;
import com.lordeTia.util.context.PropertiesNames;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SsoEmbeddedContextHolder extends EmbeddedContextHolder {
    /**
     * Must match the bean method name in SecuritySamlEmbeddedConfiguration for the real provider
     * to be found.
     */
    public static final String EMBEDDED_AUTH_PROVIDER_BEAN_NAME = "samlAuthenticationProvider";
    public static final String EMBEDDED_USER_DETAIL_SERVICE_BEAN_NAME = "embeddedSsoUserDetailsService";
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final SecurityRealmProvider securityRealmProvider;

    @Autowired
    public SsoEmbeddedContextHolder(SecurityRealmProvider securityRealmProvider) {
        this.securityRealmProvider = securityRealmProvider;
    }

    @Override
    public Object getBean(String name) {
        try {
            return super.getBean(name);
        } catch (RuntimeException e) {
            // Only these two names fall back to no-op beans; any other failing name rethrows the
            // original exception.
            if (EMBEDDED_AUTH_PROVIDER_BEAN_NAME.equals(name)) {
                return new NoopAuthenticationProvider(SecurityRealm.SSO.name());
            } else if (EMBEDDED_USER_DETAIL_SERVICE_BEAN_NAME.equals(name)) {
                return new NoopLordeTiaUserDetailsService(SecurityRealm.SSO);
            }

            throw e;
        }
    }

    @Override
    protected boolean canCreate() {
        SecurityRealm securityRealm = securityRealmProvider.getPrimary();
        SecurityRealm expectedSecurityRealm = SecurityRealm.SSO;
        // Only the primary realm is checked; a non-SSO primary realm blocks creation and is logged
        // at debug level.
        boolean canCreate = securityRealm == expectedSecurityRealm;
        if (!canCreate) {
            logger.debug("Cannot create embedded application context {} because security realm is not {}.", getContextLocation(), expectedSecurityRealm);
        }
        return canCreate;
    }

    @Override
    protected List<String> getRefreshableProperties() {
        // Entries are added to the list the parent returns, so that list must accept additions.
        List<String> refreshableProperties = super.getRefreshableProperties();
        refreshableProperties.add("lordeTia.securityRealm");
        refreshableProperties.add("lordeTia.securityRealm.allowDatabaseRealm");
        refreshableProperties.add("lordeTia.auth.sso.saml.role.fallbackRoles");
        refreshableProperties.addAll(PropertiesNames.SERVICE_NOW_PROXY_PROPERTIES);
        refreshableProperties.addAll(SsoPropertyName.getAllPropertyNames());
        return refreshableProperties;
    }
}
