package com.lordeTia.auth.provider.saml.impl;

import com.lordeTia.auth.provider.saml.SamlUserDetails;
import com.lordeTia.auth.provider.saml.spi.SamlProperties;
import com.lordeTia.security.sso.RoleAttributes;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;

/**
 * Reads the user of a SAML log-in from the authenticated principal: its name, and its roles from
 * the configured role attribute when roles come from the identity provider.
 */
public class SamlUserDetailsService {

    private final SamlProperties samlProperties;

    public SamlUserDetailsService(SamlProperties samlProperties) {
        this.samlProperties = samlProperties;
    }

    public SamlUserDetails loadUserBySAML(Saml2AuthenticatedPrincipal principal) {
        RoleAttributes roleAttributes = samlProperties.getRoleAttributes();
        List<String> roles = new ArrayList<>();
        if (roleAttributes.isLoadRolesFromIdp()) {
            List<Object> values = principal.getAttribute(roleAttributes.getAttributeName());
            if (values != null) {
                for (Object value : values) {
                    if (value != null) {
                        roles.add(value.toString());
                    }
                }
            }
        }
        return new SamlUserDetails(principal.getName(), roles);
    }
}
