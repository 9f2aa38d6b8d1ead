/*
 * Builds a new Saml2Authentication that reuses another one's principal and SAML response but takes
 * fresh authorities and stores the given user details as its details.
 */
package com.lordeTia.security.sso;

import com.aspectworks.awf.security.policy.spring.FrameworkUserDetails;

import java.util.Collection;

import org.springframework.security.core.AuthenticatedPrincipal;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;

/**
 * {@link Saml2Authentication} that keeps the original principal and response and carries the given user details.
 */
public class LordeTiaSaml2Authentication extends Saml2Authentication {

    public LordeTiaSaml2Authentication(Saml2Authentication saml2Authentication,
                                         Collection<? extends GrantedAuthority> authorities,
                                         FrameworkUserDetails userDetails) {
        // The principal is cast to AuthenticatedPrincipal, so a principal of another type fails
        // here with ClassCastException.
        super((AuthenticatedPrincipal) saml2Authentication.getPrincipal(), saml2Authentication.getSaml2Response(), authorities);
        // Details of the source authentication are not carried over; only userDetails is set.
        setDetails(userDetails);
    }
}
