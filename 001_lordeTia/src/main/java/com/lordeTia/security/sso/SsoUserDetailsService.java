/*
 * Supplies UserDetails for SSO logins from the principal already held in the security context,
 * with no password store behind it. If the requested username is the principal's, it returns that
 * principal unchanged. Otherwise it loads the user through UserService and builds new details with
 * an empty password, empty collections and the SSO realm. Roles and permissions always come back
 * empty.
 */
package com.lordeTia.security.sso;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.security.LordeTiaUserDetails;
import com.lordeTia.security.LordeTiaUserDetailsService;
import com.lordeTia.security.roles.RolesAndPermissions;
import com.lordeTia.service.identity.UserService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.util.Assert;

public class SsoUserDetailsService implements LordeTiaUserDetailsService {

    private final UserService userService;

    @Autowired
    public SsoUserDetailsService(UserService userService) {
        this.userService = userService;
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // Needs an Authentication in the current thread's security context; if there is none,
        // Assert.notNull throws IllegalArgumentException with this message.
        Assert.notNull(SecurityContextHolder.getContext().getAuthentication(), "Authentication expected.");
        Object userDetailsObject = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // Any other principal type, for example a plain String, also fails here with
        // IllegalArgumentException.
        Assert.isTrue(userDetailsObject instanceof LordeTiaUserDetails, "LordeTiaUserDetails expected.");

        LordeTiaUserDetails userDetails = (LordeTiaUserDetails) userDetailsObject;

        // Objects.equals copes with a null username. For example, with principal "alice", a
        // request for "alice" returns the same object, while a request for "bob" loads bob's
        // entity and builds new details for him.
        if (!Objects.equals(username, userDetails.getUsername())){
            UserEntity user = this.userService.findByUsername(username);
            // The enabled flag comes from the entity's active state and the timezone from the
            // entity. The password is empty and both collections start empty.
            userDetails = new LordeTiaUserDetails(username, "",
                    LordeTiaUserDetails.UserIsEnabled.fromBoolean(user.isActive()),
                    user.getTimezone(),
                    new HashSet<>(),
                    new ArrayList<>(0),
                SecurityRealm.SSO
            );
        }
        return userDetails;
    }

    @Override
    public RolesAndPermissions getRolesAndPermissions(String username) throws UsernameNotFoundException {
        // Returns a new, empty RolesAndPermissions for any username, known or not.
        return new RolesAndPermissions();
    }

    @Override
    public boolean supports(Object securityRealm) {
        return securityRealm == SecurityRealm.SSO;
    }
}
