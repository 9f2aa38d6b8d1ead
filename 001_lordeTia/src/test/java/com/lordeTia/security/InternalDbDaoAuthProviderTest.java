package com.lordeTia.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordeTia.dao.identity.UserDao;
import com.lordeTia.domain.identity.PermissionEntity;
import com.lordeTia.domain.identity.RoleEntity;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.security.attempt.LoginAttemptLimiter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;

/**
 * Log-in against the users of the configuration database, as SecurityDatabaseRealmConfiguration
 * joins it: the database user details service, the LordeTia password encoder, the attempt limiter.
 */
class InternalDbDaoAuthProviderTest {

    private final Map<String, UserEntity> configDbUsers = new HashMap<>();

    private final List<String> limitedAttempts = new ArrayList<>();

    private final LordeTiaPasswordEncoder passwordEncoder = new LordeTiaPasswordEncoder();

    private InternalDbDaoAuthProvider provider() {
        // an in-memory stand-in of the JPA user DAO: only the call the user details service makes
        UserDao userDao = (UserDao) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{UserDao.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("findByUsername")) {
                        return configDbUsers.get(args[0]);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        LordeTiaDatabaseUserDetailsService userDetailsService = new LordeTiaDatabaseUserDetailsService();
        userDetailsService.setUserDao(userDao);
        LoginAttemptLimiter limiter = (username, authenticator) -> {
            limitedAttempts.add(username);
            return authenticator.get();
        };
        InternalDbDaoAuthProvider provider = new InternalDbDaoAuthProvider(userDetailsService, limiter);
        provider.setPasswordEncoder(passwordEncoder);
        return provider;
    }

    private void addUser(String username, String password, SecurityRealm realm) {
        PermissionEntity permission = new PermissionEntity();
        permission.setPermissionName("PERMISSION_SYNCHRONIZATION_READ");
        RoleEntity role = new RoleEntity();
        role.setRoleName("SYNCHRONIZATION_READER");
        role.setPermissions(List.of(permission));
        UserEntity user = new UserEntity();
        user.setUsername(username);
        user.setPassword(passwordEncoder.encode(password));
        user.setActive(true);
        user.setSecurityRealms(List.of(realm));
        user.setRoles(List.of(role));
        configDbUsers.put(username, user);
    }

    @Test
    void logInSucceedsWithTheRightPasswordAndFailsWithAWrongOne() {
        addUser("admin", "Right-pass1", SecurityRealm.DATABASE);
        InternalDbDaoAuthProvider provider = provider();

        Authentication authentication = provider.authenticate(new UsernamePasswordAuthenticationToken("admin", "Right-pass1"));

        assertTrue(authentication.isAuthenticated());
        assertEquals("admin", authentication.getName());
        // the role's permissions (Spring Security adds its own FACTOR_PASSWORD authority beside them)
        assertTrue(AuthorityUtils.authorityListToSet(authentication.getAuthorities()).contains("ROLE_PERMISSION_SYNCHRONIZATION_READ"));
        assertEquals(Set.of("SYNCHRONIZATION_READER"), ((LordeTiaUserDetails) authentication.getPrincipal()).getRoles());

        assertThrows(BadCredentialsException.class,
                () -> provider.authenticate(new UsernamePasswordAuthenticationToken("admin", "wrong-pass")));
        assertThrows(BadCredentialsException.class,
                () -> provider.authenticate(new UsernamePasswordAuthenticationToken("nobody", "Right-pass1")));
        // every attempt went through the login attempt limiter
        assertEquals(List.of("admin", "admin", "nobody"), limitedAttempts);
    }

    @Test
    void userOfAnotherRealmCannotLogInAgainstTheDatabase() {
        addUser("ldapUser", "Right-pass1", SecurityRealm.LDAP);

        assertThrows(BadCredentialsException.class,
                () -> provider().authenticate(new UsernamePasswordAuthenticationToken("ldapUser", "Right-pass1")));
    }
}
