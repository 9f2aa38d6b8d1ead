/*
 * Authentication for scheduler-run background work. Its authorities come from a
 * LordeTiaUserDetails that getDetails builds anew on each call. That user holds the single role
 * SCHEDULER_EXECUTOR and one authority for each scheduler permission in PermissionEnum.
 * getPrincipal returns null, the credentials are an empty string, and the name is the NAME
 * constant.
 */
package com.lordeTia.security.runas;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.lordeTia.dao.identity.PermissionEnum;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.LordeTiaUserDetails;

import java.util.Collection;
import java.util.Set;
import java.util.TimeZone;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * User to be used to run background activities initiated by the SCHEDULER.
 *
 */
public class RunAsBackgroundUserAuthentication implements Authentication {

    public static final String NAME = "LordeTiaBackgroundJob";

    /**
     * Starts out true, so the object counts as authenticated until setAuthenticated(false) is
     * called.
     */
    private boolean isAuthenticated = true;

    @SuppressWarnings("unchecked")
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // The cast always holds because getDetails always returns LordeTiaUserDetails.
        return ((LordeTiaUserDetails) this.getDetails()).getAuthorities();
    }

    @Override
    public Object getCredentials() {
        return "";
    }

    @Override
    public Object getDetails() {
        // Each call builds a new set and a new user object; nothing is cached between calls.
        final Set<String> roles = Sets.newHashSet("SCHEDULER_EXECUTOR");
        final ImmutableSet<String> schedulerPermissions = PermissionEnum.getSchedulerPermissions();
        final Set<GrantedAuthority> permissions = Sets.newHashSetWithExpectedSize(schedulerPermissions.size());
        // Each scheduler permission name becomes an authority exactly as written, with no prefix
        // added.
        for (final String permission : schedulerPermissions) {
            permissions.add(new SimpleGrantedAuthority(permission));
        }
        // The user is called <SCHEDULER>, is enabled, uses the JVM default time zone and belongs
        // to the DATABASE realm.
        return new LordeTiaUserDetails("<SCHEDULER>", null,
                LordeTiaUserDetails.UserIsEnabled.YES, TimeZone.getDefault(), permissions, roles, SecurityRealm.DATABASE);
    }

    @Override
    public Object getPrincipal() {
        return null;
    }

    @Override
    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
        this.isAuthenticated = isAuthenticated;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
