package com.lordeTia.security.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.properties.DefaultPropertiesLoader;
import com.lordeTia.restart.PropertyChangeHandler;
import com.lordeTia.security.LordeTiaUserDetails;
import com.lordeTia.security.SecurityRealmUpdater;
import com.lordeTia.security.roles.Mapping;
import com.lordeTia.security.roles.MappingProperties;
import com.lordeTia.security.roles.PropertyNameAndRoleMap;
import com.lordeTia.security.runas.RunAsBackgroundUserCallback;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.mirror.EngineTestProgram;
import com.lordeTia.service.mirror.ProgramBrowser;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.system.properties.PropertiesAccessorImpl;
import com.lordeTia.web.settings.SecurityRealmForm;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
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

    /**
     * The program with the LDAP realm saved as the realm screen saves it, against an in-memory directory
     * (src/test/resources/ldap/users.ldif): each user signs in with the role of her group, by its built-in alias
     * or by the configured mapping; the wizard's database user too, as allowDatabaseRealm allows by default. A user record
     * of the LDAP realm shows the directory's roles; the realm's settings outlive the default properties of a start.
     */
    @Test
    void ldapUsersSignInWithTheRolesOfTheirGroups(@TempDir Path dataDir) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin", "admin-pass");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.importFromLDIF(true, "src/test/resources/ldap/users.ldif");
        directory.startListening();
        try (EngineTestProgram program = new EngineTestProgram(dataDir, true)) {
            SecurityRealmForm form = new SecurityRealmForm();
            form.setSecurityRealm(SecurityRealm.LDAP);
            form.setLdapServer("ldap://127.0.0.1:" + directory.getListenPort());
            form.setManagerDn("cn=admin");
            form.setManagerPassword("admin-pass");
            form.setBaseDn("dc=example,dc=com");
            form.setUserDn("ou=people");
            form.setUserSearchFilter("(uid={0})");
            form.setGroupDn("ou=groups");
            form.setGroupRoleAttribute("cn");
            form.setGroupSearchFilter("(member={0})");
            new RunAsBackgroundUserCallback().run(() -> {
                @SuppressWarnings("unchecked")
                List<String> updated = new ArrayList<>(program.context.getBean(Strategy.class).find(SecurityRealm.LDAP, SecurityRealmUpdater.class).update(form));
                updated.addAll(LdapPropertiesImpl.ALL_PROPERTIES_NAMES);
                ConfigProperties mapping = new ConfigProperties();
                mapping.setNonNullString("lordeTia.auth.ldap.role.mapping.USER", "Mirror Readers");
                program.context.getBean(ConfigService.class).createOrUpdatePropertiesUserDefined(mapping);
                program.context.getBean(PropertyChangeHandler.class).handlePropertyChange(updated);
            });
            AuthenticationManager manager = program.context.getBean("authenticationManager", AuthenticationManager.class);

            assertEquals(Set.of("SUPER_ADMINISTRATOR"), signIn(manager, "alice", "alice-pass").getRoles());
            assertEquals(Set.of("USER"), signIn(manager, "bob", "bob-pass").getRoles());
            assertEquals(SecurityRealm.LDAP, signIn(manager, "bob", "bob-pass").getSecurityRealm());
            assertThrows(BadCredentialsException.class, () -> signIn(manager, "alice", "bob-pass"));
            assertEquals(SecurityRealm.DATABASE, signIn(manager, "admin", "Admin123!").getSecurityRealm());

            // a user record of the LDAP realm: its page shows the directory's roles
            ProgramBrowser admin = program.browser();
            admin.logIn("admin", "Admin123!");
            admin.get("/settings/user/create");
            String created = admin.post("/settings/user/create", "username", "alice", "password", "Alice123!", "checkPassword", "Alice123!",
                    "securityRealm", "LDAP", "timezone", "UTC").getRedirectedUrl();
            assertEquals(200, admin.get(created).getStatus());
            assertEquals("Super administrator", admin.lastRequest.getAttribute("rolesLdap"));
            // the realm's settings outlive the next start's default properties
            new RunAsBackgroundUserCallback().run(() -> program.context.getBean(DefaultPropertiesLoader.class).populateProperties(Map.of()));
            assertEquals("cn=admin", program.context.getBean(ConfigService.class).findPropertyByKey("lordeTia.auth.ldap.managerDn").getValue());
        } finally {
            directory.shutDown(true);
        }
    }

    private static LordeTiaUserDetails signIn(AuthenticationManager manager, String username, String password) {
        return (LordeTiaUserDetails) manager.authenticate(new UsernamePasswordAuthenticationToken(username, password)).getPrincipal();
    }
}
