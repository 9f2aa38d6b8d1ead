package com.lordeTia.security.ldap.impl;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.LordeTiaUserDetails;
import com.lordeTia.security.ldap.LdapGroupToLordeTiaRoleMapper;
import com.lordeTia.security.ldap.exception.NoRoleAuthenticationException;
import com.lordeTia.security.roles.RoleToPermissionsMapper;

import java.util.Collection;
import java.util.Set;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.LdapUserDetailsMapper;

/**
 * Maps LDAP groups to LordeTia roles, then roles to permissions, and builds
 * LordeTiaUserDetails from the result.
 */
public class ToLordeTiaLdapUserDetailsMapper extends LdapUserDetailsMapper {

    //-----------------------------------------------------------------------------

    @Autowired
    private LdapGroupToLordeTiaRoleMapper ldapGroupToLordeTiaRoleMapper;

    @Autowired
    private RoleToPermissionsMapper roleToPermissionsMapper;

    //-----------------------------------------------------------------------------

    @Override
    public UserDetails mapUserFromContext(DirContextOperations ctx, String username, Collection<? extends GrantedAuthority> authorities) {
        // The raw LDAP authorities only select roles. The permissions derived from those roles,
        // not the groups, become the user's authorities.
        Collection<String> rolesFoundInLdap = ldapGroupToLordeTiaRoleMapper.map(authorities);
        Set<GrantedAuthority> permissions = roleToPermissionsMapper.map(rolesFoundInLdap);

        // a user without any permission is rejected
        if (permissions.isEmpty()) {
            throw new NoRoleAuthenticationException("No roles found for the user.");
        }

        // The parent mapper supplies the username, password and enabled flag. The JVM default
        // timezone is a placeholder here, which LordeTiaUserDetailsEnhancer replaces during
        // postProcess.
        UserDetails userDetails = super.mapUserFromContext(ctx, username, permissions);
        return new LordeTiaUserDetails(userDetails.getUsername(), userDetails.getPassword(),
                LordeTiaUserDetails.UserIsEnabled.fromBoolean(userDetails.isEnabled()), TimeZone.getDefault(), permissions, rolesFoundInLdap, SecurityRealm.LDAP);
    }

    //-----------------------------------------------------------------------------

}
