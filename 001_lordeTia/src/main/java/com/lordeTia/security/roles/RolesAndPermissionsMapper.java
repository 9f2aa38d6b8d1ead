package com.lordeTia.security.roles;

import com.lordeTia.domain.identity.UserEntity;

/**
 * Abstraction of roles & permissions mapping
 *
 */
public interface RolesAndPermissionsMapper {

    /**
     * Returns roles & permissions of user - contract of spring security for UserDetails
     *
     * @param user user to map roles & permissions for
     * @param context context required for obtaining roles & permissions
     * @return roles&permissions collections
     */
    RolesAndPermissions map(UserEntity user, Object context);

    /**
     *
     * @param rolesSource check whether this mapper supports given rolesSource
     * @return true if role source supported
     */
    boolean supports(RolesSource rolesSource);

}
