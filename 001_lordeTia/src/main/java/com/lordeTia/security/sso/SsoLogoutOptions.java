/*
 * Provides the SAML logout URL and claims logout handling only for the SSO realm.
 */
package com.lordeTia.security.sso;

import com.lordeTia.auth.provider.saml.spi.SamlProperties;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.logout.LogoutOptions;
import com.lordeTia.security.realm.SecurityRealmProvider;

import org.springframework.stereotype.Component;

@Component
public class SsoLogoutOptions implements LogoutOptions {
    private final SamlProperties samlProperties;
    private final SecurityRealmProvider securityRealmProvider;

    public SsoLogoutOptions(SamlProperties samlProperties, SecurityRealmProvider securityRealmProvider) {
        this.samlProperties = samlProperties;
        this.securityRealmProvider = securityRealmProvider;
    }

    @Override
    public String getUrl() {
        // Read from SamlProperties on every call.
        return samlProperties.getSamlUrls().getLogout();
    }

    @Override
    public boolean supports(SecurityRealm securityRealm) {
        // Both conditions must hold: the realm asked about is SSO and SSO is also the primary
        // realm, so SSO is refused while another realm is primary.
        return securityRealmProvider.getPrimary() == SecurityRealm.SSO && securityRealm == SecurityRealm.SSO;
    }
}
