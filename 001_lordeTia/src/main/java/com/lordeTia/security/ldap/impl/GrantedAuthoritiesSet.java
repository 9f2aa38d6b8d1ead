/*
 * Keeps a user's granted authorities as a hash set of SimpleGrantedAuthority copies, so equality
 * goes by authority name and duplicate names collapse into one entry. removePrefix rewrites the
 * set in place and returns it for chaining, and getNames reads the names out as plain strings.
 */
package com.lordeTia.security.ldap.impl;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class GrantedAuthoritiesSet extends HashSet<GrantedAuthority> implements Collection<GrantedAuthority> {

    //-----------------------------------------------------------------------------

    public GrantedAuthoritiesSet() {
    }

    public GrantedAuthoritiesSet(Collection<? extends GrantedAuthority> authorities) {
        if (authorities != null) {
            for (GrantedAuthority grantedAuthority : authorities) {
                // Each element is rebuilt from its name, so any other GrantedAuthority type
                // becomes a name-only copy; a null collection yields an empty set.
                add(new SimpleGrantedAuthority(grantedAuthority.getAuthority()));
            }
        }
    }

    /**
     * Replaces every authority with one whose name has the prefix removed.
     */
    public GrantedAuthoritiesSet removePrefix() {
        // Collects into a separate set because adding to this set while iterating it would throw
        // ConcurrentModificationException; two names that match once stripped merge into one
        // entry.
        Set<GrantedAuthority> grantedAuthorities = Sets.newHashSetWithExpectedSize(this.size());
        for (GrantedAuthority authority : this) {
            grantedAuthorities.add(new SimpleGrantedAuthority(GrantedAuthorityUtil.getNameWithoutPrefix(authority)));
        }
        this.clear();
        this.addAll(grantedAuthorities);
        return this;
    }

    //-----------------------------------------------------------------------------

    public Set<String> getNames() {
        Set<String> grantedAuthoritiesNames = Sets.newHashSetWithExpectedSize(this.size());
        for (GrantedAuthority grantedAuthority : this) {
            grantedAuthoritiesNames.add(grantedAuthority.getAuthority());
        }
        return grantedAuthoritiesNames;
    }

    //-----------------------------------------------------------------------------

}
