package com.lordeTia.auth.provider.saml;

import java.util.Collection;
import java.util.List;

/**
 * The user a SAML assertion names, with the roles the identity provider sent for it.
 */
public class SamlUserDetails {

    private final String username;

    private final Collection<String> roles;

    public SamlUserDetails(String username, Collection<String> roles) {
        this.username = username;
        this.roles = roles != null ? List.copyOf(roles) : List.of();
    }

    public String getUsername() {
        return username;
    }

    /**
     * @return the external role names; empty when roles are not loaded from the identity provider
     */
    public Collection<String> getRoles() {
        return roles;
    }
}
