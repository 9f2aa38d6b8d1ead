/*
 * Serves the LDAP realm's settings by looking each key up through the PropertiesAccessor at call
 * time, so no value is held in the bean and a changed property shows on the next call. The string
 * getters each read one key from the constants below. getPropertyNameAndRoleMap joins two sources:
 * the entries loaded from ldapMappingProperties give the keys and their defaults, and the accessor
 * gives the current values. ALL_PROPERTIES_NAMES groups these keys with the realm-selection key.
 */
package com.lordeTia.security.ldap;

import com.lordeTia.security.roles.MappingProperties;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Reads the LDAP settings from the properties on every call. The LDAP tester defines its own
 * instance in its context.
 */
@Component("ldapProperties")
public class LdapPropertiesImpl implements LdapProperties {

    /**
     * Property keys read by the getters below; each one is also listed in ALL_PROPERTIES_NAMES, so
     * a new key needs adding in both places.
     */
    public static final String LDAP_SERVER = "lordeTia.auth.ldap.server";
    public static final String MANAGER_DN = "lordeTia.auth.ldap.managerDn";
    public static final String MANAGER_PASSWORD = "lordeTia.auth.ldap.managerPassword";
    public static final String BASE_DN = "lordeTia.auth.ldap.baseDn";
    public static final String USER_DN = "lordeTia.auth.ldap.userDn";
    public static final String USER_SEARCH_FILTER = "lordeTia.auth.ldap.userSearchFilter";
    public static final String GROUP_DN = "lordeTia.auth.ldap.groupDn";
    public static final String GROUP_ROLE_ATTRIBUTE = "lordeTia.auth.ldap.groupRoleAttribute";
    public static final String GROUP_SEARCH_FILTER = "lordeTia.auth.ldap.groupSearchFilter";
    public static final String FALLBACK_ROLES = "lordeTia.auth.ldap.role.fallbackRoles";
    public static final String CREATE_USER_IN_INTERNAL_DATABASE = "lordeTia.auth.ldap.createUserInInternalDatabase";

    /**
     * Every property the LDAP realm depends on; a change to any of them recreates the LDAP context.
     */
    public static final List<String> ALL_PROPERTIES_NAMES = List.of("lordeTia.securityRealm",
            LDAP_SERVER, MANAGER_DN, MANAGER_PASSWORD, BASE_DN, USER_DN, USER_SEARCH_FILTER,
            GROUP_DN, GROUP_ROLE_ATTRIBUTE, GROUP_SEARCH_FILTER, FALLBACK_ROLES, CREATE_USER_IN_INTERNAL_DATABASE);

    /**
     * The only source of values. It is field-injected, so an instance made with new outside Spring
     * has a null accessor and every getter throws NullPointerException.
     */
    @Autowired
    private PropertiesAccessor propertiesAccessor;

    /**
     * The qualifier picks the LDAP variant of MappingProperties; its map drives
     * getPropertyNameAndRoleMap.
     */
    @Autowired
    @Qualifier("ldapMappingProperties")
    private MappingProperties ldapMappingProperties;

    @Override
    public String getLdapServer() {
        // Uses the one-argument lookup with no default, so the result is whatever the accessor
        // gives for an unset key.
        return propertiesAccessor.getProperty(LDAP_SERVER);
    }

    @Override
    public String getManagerDn() {
        return propertiesAccessor.getProperty(MANAGER_DN);
    }

    @Override
    public String getManagerPassword() {
        return propertiesAccessor.getProperty(MANAGER_PASSWORD);
    }

    @Override
    public String getBaseDn() {
        return propertiesAccessor.getProperty(BASE_DN);
    }

    @Override
    public String getUserDn() {
        return propertiesAccessor.getProperty(USER_DN);
    }

    @Override
    public String getUserSearchFilter() {
        return propertiesAccessor.getProperty(USER_SEARCH_FILTER);
    }

    @Override
    public String getGroupDn() {
        return propertiesAccessor.getProperty(GROUP_DN);
    }

    @Override
    public String getGroupRoleAttribute() {
        return propertiesAccessor.getProperty(GROUP_ROLE_ATTRIBUTE);
    }

    @Override
    public String getGroupSearchFilter() {
        return propertiesAccessor.getProperty(GROUP_SEARCH_FILTER);
    }

    @Override
    public String getFallbackRolesAsString() {
        // Unlike the other getters, this passes "" as the default, so callers that split the role
        // list get a string to work on.
        return propertiesAccessor.getProperty(FALLBACK_ROLES, "");
    }

    /**
     * An unset mapping property maps the role to the group of the same name, as MappingInitializer
     * stores it.
     */
    @Override
    public Map<String, String> getPropertyNameAndRoleMap() {
        // A LinkedHashMap keeps the entries in the order the loaded map yields them.
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : ldapMappingProperties.loadAllLordeTiaRolesAndTheirPropertyNames().entrySet()) {
            // The entry key is both the property looked up and the result key. The entry value is
            // only the fallback, used when the property has no value.
            map.put(entry.getKey(), propertiesAccessor.getProperty(entry.getKey(), entry.getValue()));
        }
        return map;
    }
}
