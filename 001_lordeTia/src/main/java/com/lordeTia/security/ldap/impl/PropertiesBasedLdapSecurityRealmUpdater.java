/*
 * Persists LDAP realm settings as user-defined configuration properties through ConfigService and
 * reports the keys it wrote. It is picked as the strategy for SecurityRealm.LDAP through supports.
 * The keys match those served by LdapPropertiesPropertySource, except that fallback roles, role
 * mappings and createUserInInternalDatabase are not written here.
 */
package com.lordeTia.security.ldap.impl;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.SecurityRealmUpdater;
import com.lordeTia.security.ldap.LdapSecurityRealmSettings;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.strategy.GenericStrategy;
import com.lordeTia.web.settings.LdapServerUrl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Updates application properties.
 */
//-----------------------------------------------------------------------------

@Component
public class PropertiesBasedLdapSecurityRealmUpdater implements SecurityRealmUpdater<LdapSecurityRealmSettings>, GenericStrategy {

    //-----------------------------------------------------------------------------

    @Autowired
    private ConfigService configService;

    //-----------------------------------------------------------------------------

    @Override
    public List<String> update(LdapSecurityRealmSettings settings) {
        ConfigProperties props = new ConfigProperties();
        props.setNonNullString("lordeTia.securityRealm", SecurityRealm.LDAP.toString());
        // The server URL is normalized before storing, the same way the property source does when
        // it reads it.
        props.setNonNullString("lordeTia.auth.ldap.server", new LdapServerUrl(settings.getLdapServer()).normalize());
        props.setNonNullString("lordeTia.auth.ldap.managerDn", settings.getManagerDn());
        props.setNonNullString("lordeTia.auth.ldap.managerPassword", settings.getManagerPassword());
        props.setNonNullString("lordeTia.auth.ldap.baseDn", settings.getBaseDn());
        props.setNonNullString("lordeTia.auth.ldap.userDn", settings.getUserDn());
        props.setNonNullString("lordeTia.auth.ldap.userSearchFilter", settings.getUserSearchFilter());
        props.setNonNullString("lordeTia.auth.ldap.groupDn", settings.getGroupDn());
        props.setNonNullString("lordeTia.auth.ldap.groupRoleAttribute", settings.getGroupRoleAttribute());
        props.setNonNullString("lordeTia.auth.ldap.groupSearchFilter", settings.getGroupSearchFilter());
        // All values are gathered into one ConfigProperties first and handed over in a single
        // call.
        configService.createOrUpdatePropertiesUserDefined(props);

        // Returns the keys of the properties that were set, after they have been passed to
        // ConfigService.
        return props.getKeys();
    }

    //-----------------------------------------------------------------------------

    @Override
    public boolean supports(Object type) {
        // Identity comparison with the enum constant; any other realm or null gives false.
        return type == SecurityRealm.LDAP;
    }

    //-----------------------------------------------------------------------------

}
