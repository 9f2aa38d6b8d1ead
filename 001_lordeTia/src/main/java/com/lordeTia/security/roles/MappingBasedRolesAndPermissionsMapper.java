/*
 * Builds roles and permissions from the roles carried in SAML user details, for the
 * EXTERNAL_SYSTEM roles source. External names are translated to LordeTia roles, and those
 * translated roles, not the raw external ones, are turned into authorities. The user entity
 * argument is ignored.
 */
package com.lordeTia.security.roles;

import com.lordeTia.auth.provider.saml.SamlUserDetails;
import com.lordeTia.domain.identity.UserEntity;

import java.util.Collection;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.Assert;

public class MappingBasedRolesAndPermissionsMapper implements RolesAndPermissionsMapper {

    private final ExternalRolesToLordeTiaRolesMapper externalRolesToLordeTiaRolesMapper;
    private final RoleToPermissionsMapper roleToPermissionsMapper;


    @Autowired
    public MappingBasedRolesAndPermissionsMapper(ExternalRolesToLordeTiaRolesMapper externalRolesToLordeTiaRolesMapper,
                                                 RoleToPermissionsMapper roleToPermissionsMapper) {

        this.externalRolesToLordeTiaRolesMapper = externalRolesToLordeTiaRolesMapper;
        this.roleToPermissionsMapper = roleToPermissionsMapper;
    }


    @Override
    public RolesAndPermissions map(UserEntity user, Object userDetails) {
        // Assert.isTrue throws IllegalArgumentException here, as does the null-roles check below,
        // so a caller passing other details fails before any mapping.
        Assert.isTrue(userDetails instanceof SamlUserDetails, "SamlUserDetails expected.");

        SamlUserDetails samlUserDetails = (SamlUserDetails) userDetails;

        Assert.notNull(samlUserDetails.getRoles(), "SamlUserDetails.roles cannot be null.");
        Collection<String> roles = externalRolesToLordeTiaRolesMapper.map(samlUserDetails.getRoles());
        // Receives the translated names, which may be the fallback roles when nothing matched.
        Set<GrantedAuthority> permissions = roleToPermissionsMapper.map(roles);
        return new RolesAndPermissions(roles, permissions);
    }

    @Override
    public boolean supports(RolesSource rolesSource) {
        return rolesSource == RolesSource.EXTERNAL_SYSTEM;
    }
}
