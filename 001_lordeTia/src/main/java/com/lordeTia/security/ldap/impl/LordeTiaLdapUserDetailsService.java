package com.lordeTia.security.ldap.impl;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.security.LordeTiaUserDetails;
import com.lordeTia.security.LordeTiaUserDetailsService;
import com.lordeTia.security.ldap.UserDetailsEnhancer;
import com.lordeTia.security.roles.RolesAndPermissions;
import com.lordeTia.service.identity.UserService;

import java.util.Collection;
import java.util.HashSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.mapping.GrantedAuthoritiesMapper;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.search.LdapUserSearch;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

/**
 * User details service loading users from LDAP.
 */
public class LordeTiaLdapUserDetailsService implements LordeTiaUserDetailsService {

    //-----------------------------------------------------------------------------

    private final LdapUserSearch userSearch;

    private final UserDetailsContextMapper userDetailsContextMapper;

    private final LdapAuthoritiesPopulator ldapAuthoritiesPopulator;

    private final GrantedAuthoritiesMapper grantedAuthoritiesMapper;

    @Autowired
    private UserService userService;

    @Autowired
    private UserDetailsEnhancer userDetailsEnhancer;

    //-----------------------------------------------------------------------------

    /**
     * @param userSearch                  The strategy instance which should be used to obtain the DirContextOperations containing the user's
     *                                    information.
     * @param userDetailsContextMapper    The strategy instance to be used for mapping the user's DirContext data onto a UserDetails
     *                                    implementation.
     * @param ldapAuthoritiesPopulator    A populator for the roles of a given user.
     * @param grantedAuthoritiesMapper    A Mapper which maps from GrantedAuthority's to another list of {@link GrantedAuthority}'s.
     */
    public LordeTiaLdapUserDetailsService(LdapUserSearch userSearch,
                                            UserDetailsContextMapper userDetailsContextMapper,
                                            LdapAuthoritiesPopulator ldapAuthoritiesPopulator,
                                            GrantedAuthoritiesMapper grantedAuthoritiesMapper) {
        this.userSearch = userSearch;
        this.userDetailsContextMapper = userDetailsContextMapper;
        this.ldapAuthoritiesPopulator = ldapAuthoritiesPopulator;
        this.grantedAuthoritiesMapper = grantedAuthoritiesMapper;
    }

    //-----------------------------------------------------------------------------

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // The order is fixed. The entry is found first, its LDAP authorities are read, and those
        // are mapped. Only the mapped set reaches the context mapper, which may still reject the
        // user; ToLordeTiaLdapUserDetailsMapper throws NoRoleAuthenticationException when no
        // permissions result. LdapUserSearch reports an unknown user with
        // UsernameNotFoundException.
        DirContextOperations userData = userSearch.searchForUser(username);
        Collection<? extends GrantedAuthority> authorities = ldapAuthoritiesPopulator.getGrantedAuthorities(userData, username);
        authorities = grantedAuthoritiesMapper.mapAuthorities(authorities);
        UserDetails userDetails = userDetailsContextMapper.mapUserFromContext(userData, username, authorities);

        // enhance user details with additional information
        UserEntity user = userService.findByUsername(username);
        // The local user record may be missing. LordeTiaUserDetailsEnhancer accepts a null user
        // and then falls back to the login timezone.
        userDetailsEnhancer.postProcess(user, userDetails);

        return userDetails;
    }

    //-----------------------------------------------------------------------------

    @Override
    public RolesAndPermissions getRolesAndPermissions(String username) throws UsernameNotFoundException {
        // Repeats the full directory search and mapping, so every call queries LDAP again.
        UserDetails userDetails = this.loadUserByUsername(username);

        if (userDetails instanceof LordeTiaUserDetails lordeTiaUserDetails) {
            // Authorities are copied into a new HashSet, so the result does not share the user
            // details' collection.
            return new RolesAndPermissions(lordeTiaUserDetails.getRoles(), new HashSet<>(lordeTiaUserDetails.getAuthorities()));
        }

        // Details of any other type give a default RolesAndPermissions instead of an error.
        return new RolesAndPermissions();
    }

    //-----------------------------------------------------------------------------

    @Override
    public boolean supports(Object type) {
        return type == SecurityRealm.LDAP;
    }

    //-----------------------------------------------------------------------------

}
