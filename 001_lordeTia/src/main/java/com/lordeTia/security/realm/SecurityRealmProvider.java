package com.lordeTia.security.realm;

import com.lordeTia.domain.identity.SecurityRealm;

/**
 * Resolves security realms: the configured default, the one the current user authenticated with,
 * and the one a login attempt targets.
 */
public interface SecurityRealmProvider {

    /**
     * Returns primary security realm defined by <code>lordeTia.securityRealm</code> property.
     * It returns {@link SecurityRealm#DATABASE} when the property is not defined.
     * @return Primary security realm.
     */
    SecurityRealm getPrimary();

    /**
     * Returns security realm with which user authenticated.
     * @return Security realm with which user authenticated.
     */
    SecurityRealm getAuthenticatedWith();

    /**
     * Returns security realm in which user is trying to login. It's either security realm which is passed as parameter in login URL
     * or primary system's security realm when parameter is not specified.
     * @return Security realm in which user is trying to login.
     */
    SecurityRealm getLoggingIn();
}
