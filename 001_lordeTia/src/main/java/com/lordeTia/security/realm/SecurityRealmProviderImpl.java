/*
 * Resolves security realms from three sources: configuration, the current user's details, and the
 * per-thread login realm held by LoginSecurityRealmHolder.
 */
package com.lordeTia.security.realm;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.LordeTiaSecurityUtils;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("securityRealmProvider")
public class SecurityRealmProviderImpl implements SecurityRealmProvider {

    private final PropertiesAccessor propertiesAccessor;


    @Autowired
    public SecurityRealmProviderImpl(PropertiesAccessor propertiesAccessor) {
        this.propertiesAccessor = propertiesAccessor;
    }


    @Override
    public SecurityRealm getPrimary() {
        String type = propertiesAccessor.getProperty("lordeTia.securityRealm", SecurityRealm.DATABASE.toString());
        // Upper-casing makes the property value case-insensitive, so "sso" gives SSO.
        // EnumUtils.getEnum returns null for an unknown name instead of throwing.
        return EnumUtils.getEnum(SecurityRealm.class, type.toUpperCase());
    }

    @Override
    public SecurityRealm getAuthenticatedWith() {
        // Reads the realm from the current user's details.
        return LordeTiaSecurityUtils.getCurrentUserDetails().getSecurityRealm();
    }

    @Override
    public SecurityRealm getLoggingIn() {
        SecurityRealm securityRealm = LoginSecurityRealmHolder.get();
        // A realm set for this request by the login filter takes precedence over the configured
        // primary realm.
        if (securityRealm == null) {
            securityRealm = getPrimary();
        }
        return securityRealm;
    }
}
