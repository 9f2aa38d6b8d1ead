package com.lordeTia.security.ldap.impl;

import org.springframework.security.core.GrantedAuthority;

/**
 * Helpers for authorities read from LDAP.
 */
public final class GrantedAuthorityUtil {

    /**
     * The prefix Spring Security's LDAP authorities populator puts before each group name.
     */
    public static final String ROLE_PREFIX = "ROLE_";

    private GrantedAuthorityUtil() {
    }

    /**
     * "ROLE_ADMINS" gives "ADMINS"; a name without the prefix is returned as is.
     */
    public static String getNameWithoutPrefix(GrantedAuthority authority) {
        String name = authority.getAuthority();
        if (name != null && name.startsWith(ROLE_PREFIX)) {
            return name.substring(ROLE_PREFIX.length());
        }
        return name;
    }
}
