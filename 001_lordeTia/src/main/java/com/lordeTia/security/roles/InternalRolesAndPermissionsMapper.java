/*
 * Reads roles and permissions from the user's stored role entities, for the SNOW_MIRROR roles
 * source. The userDetails argument is ignored.
 */
package com.lordeTia.security.roles;

import com.lordeTia.domain.identity.PermissionEntity;
import com.lordeTia.domain.identity.RoleEntity;
import com.lordeTia.domain.identity.UserEntity;

import java.util.HashSet;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class InternalRolesAndPermissionsMapper implements RolesAndPermissionsMapper {

    @Override
    public RolesAndPermissions map(UserEntity user, Object userDetails) {
        Set<String> roles = new HashSet<>();
        Set<GrantedAuthority> permissions = new HashSet<>();

        // A null user or a null role collection yields empty roles and permissions rather than an
        // error.
        if (user != null && user.getRoles() != null) {
            for (RoleEntity role : user.getRoles()) {
                roles.add(role.getRoleName());

                for (PermissionEntity permission : role.getPermissions()) {
                    // Each permission becomes an authority with a "ROLE_" prefix; for example,
                    // permission READ gives ROLE_READ. A permission shared by several roles
                    // appears once, because the set removes equal authorities.
                    permissions.add(new SimpleGrantedAuthority("ROLE_" + permission.getPermissionName()));
                }
            }
        }

        return new RolesAndPermissions(roles, permissions);
    }

    @Override
    public boolean supports(RolesSource rolesSource) {
        return rolesSource == RolesSource.SNOW_MIRROR;
    }
}
