/*
 * Declares the LDAP connection and search getters that a realm adds on top of
 * SecurityRealmSettings; each returns one setting as a String.
 */
package com.lordeTia.security.ldap;

import com.lordeTia.security.SecurityRealmSettings;

/**
 * Connection and search settings of the LDAP security realm.
 */
public interface LdapSecurityRealmSettings extends SecurityRealmSettings {

    String getLdapServer();

    String getManagerDn();

    String getManagerPassword();

    String getBaseDn();

    String getUserDn();

    String getUserSearchFilter();

    String getGroupDn();

    String getGroupRoleAttribute();

    String getGroupSearchFilter();
}
