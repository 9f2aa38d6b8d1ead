/*
 * Routes role and permission mapping to one of several injected mappers, chosen by the RolesSource
 * this instance is configured with.
 */
package com.lordeTia.security.roles;

import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.service.LordeTiaException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class BasedOnRoleSourceRolesAndPermissionsMapper implements RolesAndPermissionsMapper {

    /**
     * Fixed at construction. map always dispatches on this value rather than on any argument.
     */
    private final RolesSource rolesSource;
    /**
     * Must not be null. An empty list makes map always throw LordeTiaException and supports always
     * return false.
     */
    private final List<RolesAndPermissionsMapper> rolesAndPermissionsMappers;


    @Autowired
    public BasedOnRoleSourceRolesAndPermissionsMapper(RolesSource rolesSource, List<RolesAndPermissionsMapper> rolesAndPermissionsMappers) {
        this.rolesSource = rolesSource;
        this.rolesAndPermissionsMappers = rolesAndPermissionsMappers;
    }


    @Override
    public RolesAndPermissions map(UserEntity user, Object userDetails) {
        // Delegates to the first mapper, in list order, that supports the configured roles source.
        // Throws LordeTiaException when no mapper does.
        for (RolesAndPermissionsMapper rolesAndPermissionsMapper : rolesAndPermissionsMappers) {
            if (rolesAndPermissionsMapper.supports(rolesSource)) {
                return rolesAndPermissionsMapper.map(user, userDetails);
            }
        }
        throw new LordeTiaException("Failed to find " + RolesAndPermissionsMapper.class.getSimpleName());
    }

    @Override
    public boolean supports(RolesSource rolesSource) {
        // Answers for the given source, not the configured one, returning true as soon as any
        // delegate accepts it.
        for (RolesAndPermissionsMapper rolesAndPermissionsMapper : rolesAndPermissionsMappers) {
            if (rolesAndPermissionsMapper.supports(rolesSource)) {
                return true;
            }
        }
        return false;
    }
}
