/*
 * Per-thread slot for the realm of the login in progress: the filter sets and clears it, and
 * getLoggingIn reads it.
 */
package com.lordeTia.security.realm;

import com.lordeTia.domain.identity.SecurityRealm;

public class LoginSecurityRealmHolder {

    private static final ThreadLocal<SecurityRealm> securityRealm = new ThreadLocal<>();


    public static void set(SecurityRealm _securityRealm) {
        securityRealm.set(_securityRealm);
    }

    public static SecurityRealm get() {
        return securityRealm.get();
    }

    public static void clear() {
        // remove drops the entry rather than storing null.
        securityRealm.remove();
    }
}
