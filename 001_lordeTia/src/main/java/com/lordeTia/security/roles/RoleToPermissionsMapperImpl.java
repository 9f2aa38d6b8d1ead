package com.lordeTia.security.roles;

import com.lordeTia.dao.identity.RoleDao;
import com.lordeTia.domain.identity.PermissionEntity;
import com.lordeTia.domain.identity.RoleEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class RoleToPermissionsMapperImpl implements RoleToPermissionsMapper {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final RoleDao roleDao;

    @Autowired
    public RoleToPermissionsMapperImpl(RoleDao roleDao) {
        this.roleDao = roleDao;
    }

    /**
     * Intersects the roles known to the system with the passed external roles
     * and returns the permissions of the matching roles as ROLE_PERMISSION_NAME authorities
     *
     * @param rolesInExternalUserDb roles in external user db
     * @return authorities for the permissions of the matching roles
     */
    @Override
    public Set<GrantedAuthority> map(Collection<String> rolesInExternalUserDb) {
        // rolesInExternalUserDb must not be null, because it is iterated for logging before
        // anything else.
        logExternalRoles(rolesInExternalUserDb);
        Set<String> allRolesInLordeTia = roleDao.loadAllRoleNames();
        // Keeps only the external names that are also roles in this system; unknown names add
        // nothing. allRolesInLordeTia is a Set, so each duplicate external name matches at most
        // once.
        Collection<String> lordeTiaRolesInExternalDb =
                CollectionUtils.intersection(allRolesInLordeTia, rolesInExternalUserDb);

        logMatchingRoles(lordeTiaRolesInExternalDb);

        Set<GrantedAuthority> grantedAuthorities = new HashSet<>();
        Collection<RoleEntity> lordeTiaRoles = roleDao.findRoleByNames(new ArrayList<>(lordeTiaRolesInExternalDb));
        for (RoleEntity role : lordeTiaRoles) {
            for (PermissionEntity permissionEntity : role.getPermissions()) {
                // Each permission becomes an authority prefixed with ROLE_, e.g. permission A
                // becomes ROLE_A. The set holds a permission once even when several matched roles
                // grant it.
                grantedAuthorities.add(new SimpleGrantedAuthority("ROLE_" + permissionEntity.getPermissionName()));
            }
        }
        return grantedAuthorities;
    }

    private void logExternalRoles(Collection<String> roles) {
        logger.debug("External roles:");
        for (String role : roles) {
            logger.debug("Role: {}", role);
        }
    }

    private void logMatchingRoles(Collection<String> roles) {
        logger.debug("Matching roles:");
        for (String role : roles) {
            logger.debug("Role: {}", role);
        }
    }

}
