package com.lordeTia.security.realm;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.context.PropertiesNames;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * The authentication provider of one security realm, in force as the realm setting (lordeTia.securityRealm) says:
 * LDAP's while the setting is LDAP; the database's while it is not LDAP, and beside LDAP while
 * lordeTia.securityRealm.allowDatabaseRealm allows it. Out of force it supports no authentication, so the
 * authentication manager passes it by, and the LDAP provider is not built without an LDAP realm.
 */
public class SecurityRealmAuthenticationProvider implements AuthenticationProvider {

    private final AuthenticationProvider authenticationProvider;
    private final SecurityRealm securityRealm;
    private final SecurityRealmProvider securityRealmProvider;
    private final PropertiesAccessor propertiesAccessor;

    public SecurityRealmAuthenticationProvider(AuthenticationProvider authenticationProvider, SecurityRealm securityRealm,
                                               SecurityRealmProvider securityRealmProvider, PropertiesAccessor propertiesAccessor) {
        this.authenticationProvider = authenticationProvider;
        this.securityRealm = securityRealm;
        this.securityRealmProvider = securityRealmProvider;
        this.propertiesAccessor = propertiesAccessor;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        return authenticationProvider.authenticate(authentication);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        SecurityRealm primary = securityRealmProvider.getPrimary();
        boolean inForce = securityRealm == primary || securityRealm == SecurityRealm.DATABASE && (primary != SecurityRealm.LDAP
                || propertiesAccessor.getProperty(PropertiesNames.SECURITY_REALM_SIDE_DOOR, Boolean.class, false));
        return inForce && authenticationProvider.supports(authentication);
    }
}
