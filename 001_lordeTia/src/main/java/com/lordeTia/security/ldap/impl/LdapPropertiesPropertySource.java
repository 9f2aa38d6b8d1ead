/*
 * Exposes the LDAP realm settings and LDAP properties to the Spring Environment as lordeTia.*
 * keys. Each getProperty call rebuilds the whole map from the current settings and then looks up
 * the single key, so later changes to the settings show on the next lookup. An unknown key returns
 * null, while a known key whose value is null returns an empty string.
 */
package com.lordeTia.security.ldap.impl;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.ldap.LdapProperties;
import com.lordeTia.security.ldap.LdapSecurityRealmSettings;
import com.lordeTia.web.settings.LdapServerUrl;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.env.PropertySource;

public class LdapPropertiesPropertySource extends PropertySource<Object> {

    //-----------------------------------------------------------------------------

    private final LdapSecurityRealmSettings settings;

    private final LdapProperties ldapProperties;

    //-----------------------------------------------------------------------------

    /**
     * Property source resolving LDAP properties from the given settings and LDAP properties.
     */
    public LdapPropertiesPropertySource(LdapSecurityRealmSettings settings, LdapProperties ldapProperties) {
        super("ldapPropertiesPropertySource");
        this.settings = settings;
        this.ldapProperties = ldapProperties;
    }

    //-----------------------------------------------------------------------------

    @Override
    public Object getProperty(String key) {
        Map<String, Object> props = new HashMap<>();
        // The server URL is normalized the same way PropertiesBasedLdapSecurityRealmUpdater does
        // before storing it.
        String ldapServer = new LdapServerUrl(settings.getLdapServer()).normalize();

        putAsString(props, "lordeTia.securityRealm", SecurityRealm.LDAP.toString());
        putAsString(props, "lordeTia.auth.ldap.server", ldapServer);
        putAsString(props, "lordeTia.auth.ldap.managerDn", settings.getManagerDn());
        putAsString(props, "lordeTia.auth.ldap.managerPassword", settings.getManagerPassword());
        putAsString(props, "lordeTia.auth.ldap.baseDn", settings.getBaseDn());

        putAsString(props, "lordeTia.auth.ldap.userDn", settings.getUserDn());
        putAsString(props, "lordeTia.auth.ldap.userSearchFilter", settings.getUserSearchFilter());

        putAsString(props, "lordeTia.auth.ldap.groupDn", settings.getGroupDn());
        putAsString(props, "lordeTia.auth.ldap.groupRoleAttribute", settings.getGroupRoleAttribute());
        putAsString(props, "lordeTia.auth.ldap.groupSearchFilter", settings.getGroupSearchFilter());

        putAsString(props, "lordeTia.auth.ldap.role.fallbackRoles", ldapProperties.getFallbackRolesAsString());

        // Role mapping entries go in after the fixed keys, so an entry with the same name as a
        // fixed key replaces it.
        for (Map.Entry<String, String> entry : ldapProperties.getPropertyNameAndRoleMap().entrySet()) {
            putAsString(props, entry.getKey(), entry.getValue());
        }

        // createUserInInternalDatabase is always false for this property source
        props.put("lordeTia.auth.ldap.createUserInInternalDatabase", Boolean.FALSE);
        // The createUserInInternalDatabase flag is put after the role entries, so it overrides one
        // with the same name; get returns null for any key not listed here.
        return props.get(key);
    }

    //-----------------------------------------------------------------------------

    private void putAsString(Map<String, Object> props, String property, String value) {
        // Null becomes an empty string, so lookups of these keys never return null.
        if (value == null) {
            value = "";
        }
        props.put(property, value);
    }

    //-----------------------------------------------------------------------------

}
