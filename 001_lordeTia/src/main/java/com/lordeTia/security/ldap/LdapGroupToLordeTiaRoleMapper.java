package com.lordeTia.security.ldap;

import com.lordeTia.security.ldap.impl.GrantedAuthoritiesSet;
import com.lordeTia.security.roles.MappingBasedExternalRolesToLordeTiaRolesMapper;
import com.lordeTia.security.roles.MappingProperties;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;

/**
 * Maps the LDAP groups of a user to LordeTia roles through the configured LDAP role mapping
 * (lordeTia.auth.ldap.role.mapping.ROLE = group). A user none of whose groups maps gets the roles
 * of lordeTia.auth.ldap.role.fallbackRoles.
 */
public class LdapGroupToLordeTiaRoleMapper {

    private final MappingProperties ldapMappingProperties;

    private final PropertiesAccessor propertiesAccessor;

    public LdapGroupToLordeTiaRoleMapper(MappingProperties ldapMappingProperties, PropertiesAccessor propertiesAccessor) {
        this.ldapMappingProperties = ldapMappingProperties;
        this.propertiesAccessor = propertiesAccessor;
    }

    /**
     * The authorities come from the LDAP authorities populator as "ROLE_" plus the group name in
     * upper case; the configured group names are compared in upper case too.
     */
    public Collection<String> map(Collection<? extends GrantedAuthority> authorities) {
        Set<String> groups = new GrantedAuthoritiesSet(authorities).removePrefix().getNames()
                .stream()
                .map(name -> name.toUpperCase(Locale.ROOT))
                .collect(Collectors.toSet());
        Collection<String> fallbackRoles = StringUtilsExtension.csvAsList(
                propertiesAccessor.getProperty("lordeTia.auth.ldap.role.fallbackRoles"));
        return new MappingBasedExternalRolesToLordeTiaRolesMapper(ldapMappingProperties.getMapping(), fallbackRoles).map(groups);
    }
}
