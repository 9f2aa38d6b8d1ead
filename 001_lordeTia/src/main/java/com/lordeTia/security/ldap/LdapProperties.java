package com.lordeTia.security.ldap;

import java.util.Map;

/**
 * The LDAP settings in force, as stored under lordeTia.auth.ldap.*.
 */
public interface LdapProperties {

    String getLdapServer();

    String getManagerDn();

    String getManagerPassword();

    String getBaseDn();

    String getUserDn();

    String getUserSearchFilter();

    String getGroupDn();

    String getGroupRoleAttribute();

    String getGroupSearchFilter();

    /**
     * @return the comma separated roles given to a user none of whose groups is mapped
     */
    String getFallbackRolesAsString();

    /**
     * @return role mapping property name (lordeTia.auth.ldap.role.mapping.ROLE) to its value, the
     * LDAP group mapped to that role
     */
    Map<String, String> getPropertyNameAndRoleMap();
}
