package com.lordeTia.security.ldap;

import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * LDAP settings a new LDAP realm starts with. The connection settings start empty; the search
 * settings (the advanced ones) follow the usual directory layout: users found by uid, groups by
 * member, the group's cn giving the role.
 */
@Component
public class DefaultLdapProperties {

    private static final String USER_SEARCH_FILTER = "(uid={0})";
    private static final String GROUP_ROLE_ATTRIBUTE = "cn";
    private static final String GROUP_SEARCH_FILTER = "(member={0})";

    public String getLdapServer() {
        return "";
    }

    public String getManagerDn() {
        return "";
    }

    public String getManagerPassword() {
        return "";
    }

    public String getBaseDn() {
        return "";
    }

    public String getUserDn() {
        return "";
    }

    public String getUserSearchFilter() {
        return USER_SEARCH_FILTER;
    }

    public String getGroupDn() {
        return "";
    }

    public String getGroupRoleAttribute() {
        return GROUP_ROLE_ATTRIBUTE;
    }

    public String getGroupSearchFilter() {
        return GROUP_SEARCH_FILTER;
    }

    /**
     * Whether the advanced (search) settings equal these defaults; an unset value counts as empty.
     */
    public boolean advancedPropertiesAreSetToDefault(LdapProperties ldapProperties) {
        return same(getUserDn(), ldapProperties.getUserDn())
                && same(getUserSearchFilter(), ldapProperties.getUserSearchFilter())
                && same(getGroupDn(), ldapProperties.getGroupDn())
                && same(getGroupRoleAttribute(), ldapProperties.getGroupRoleAttribute())
                && same(getGroupSearchFilter(), ldapProperties.getGroupSearchFilter());
    }

    private static boolean same(String defaultValue, String value) {
        return Objects.equals(defaultValue, value == null ? "" : value.trim());
    }
}
