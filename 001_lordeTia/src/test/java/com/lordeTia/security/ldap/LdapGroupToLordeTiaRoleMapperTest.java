package com.lordeTia.security.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lordeTia.security.roles.Mapping;
import com.lordeTia.security.roles.MappingProperties;
import com.lordeTia.security.roles.PropertyNameAndRoleMap;
import com.lordeTia.system.properties.PropertiesAccessorImpl;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.security.core.authority.AuthorityUtils;

class LdapGroupToLordeTiaRoleMapperTest {

    /** The LDAP mapping as MappingPropertiesImpl builds it: configured group names upper-cased. */
    private static final MappingProperties LDAP_MAPPING = new MappingProperties() {
        @Override
        public String getPropertyPrefix() {
            return "lordeTia.auth.ldap.role.mapping.";
        }

        @Override
        public Mapping getMapping() {
            return new Mapping(Map.of(
                    new Mapping.ExternalName("MIRROR-ADMINS"), new Mapping.LordeTiaName("SUPER_ADMINISTRATOR"),
                    new Mapping.ExternalName("MIRROR-READERS"), new Mapping.LordeTiaName("SYNCHRONIZATION_READER")));
        }

        @Override
        public PropertyNameAndRoleMap loadAllLordeTiaRolesAndTheirPropertyNames() {
            return new PropertyNameAndRoleMap(getPropertyPrefix(), List.of("SUPER_ADMINISTRATOR", "SYNCHRONIZATION_READER"));
        }

        @Override
        public Collection<String> getFallbackRoles() {
            return List.of();
        }
    };

    private static LdapGroupToLordeTiaRoleMapper mapper(String fallbackRoles) {
        MockEnvironment environment = new MockEnvironment();
        if (fallbackRoles != null) {
            environment.setProperty("lordeTia.auth.ldap.role.fallbackRoles", fallbackRoles);
        }
        return new LdapGroupToLordeTiaRoleMapper(LDAP_MAPPING, new PropertiesAccessorImpl(environment));
    }

    @Test
    void mapsConfiguredGroupsAndIgnoresOthers() {
        // as Spring's LDAP authorities populator gives them: ROLE_ prefix, upper case; also a mixed-case one
        Collection<String> roles = mapper("DATA_VIEWER").map(AuthorityUtils.createAuthorityList(
                "ROLE_MIRROR-ADMINS", "ROLE_mirror-readers", "ROLE_DOMAIN USERS"));

        assertEquals(Set.of("SUPER_ADMINISTRATOR", "SYNCHRONIZATION_READER"), Set.copyOf(roles));
    }

    @Test
    void fallsBackToConfiguredRolesWhenNoGroupMaps() {
        assertEquals(Set.of("DATA_VIEWER", "API_CALLER"),
                Set.copyOf(mapper("DATA_VIEWER,API_CALLER").map(AuthorityUtils.createAuthorityList("ROLE_DOMAIN USERS"))));
        // no fallback configured: no roles, which the user details mapper then rejects
        assertEquals(Set.of(), Set.copyOf(mapper(null).map(List.of())));
    }
}
