/*
 * Pairs a user's role names with the authorities granted for them. The constructor stores the
 * given collections as they are, and the getters return those same objects, not copies. The
 * no-argument form starts both collections empty.
 */
package com.lordeTia.security.roles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;

/**
 * DTO for roles and permissions as required in Spring Security UserDetails
 */
public class RolesAndPermissions {

    private final Collection<String> roles;

    private final Set<GrantedAuthority> permissions;

    public RolesAndPermissions(Collection<String>  roles, Set<GrantedAuthority> permissions) {
        this.roles = roles;
        this.permissions = permissions;
    }

    public RolesAndPermissions() {
        this.roles = new ArrayList<>(0);
        this.permissions = new HashSet<>();
    }

    public Collection<String> getRoles() {
        return roles;
    }

    public Set<GrantedAuthority> getPermissions() {
        return permissions;
    }

}
