/*
 * An AuthenticationProvider whose supports method accepts no token class, so Spring's
 * ProviderManager never hands it an authentication request. If authenticate is called directly, it
 * ignores its input and returns an anonymous token.
 */
package com.lordeTia.security.web;

import java.util.ArrayList;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class NoopAuthenticationProvider implements AuthenticationProvider {
    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        return new AnonymousAuthenticationToken("anonymous", "anonymous", new ArrayList<>(0));
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Returning false for every class keeps this provider out of every authentication attempt
        // that goes through a provider manager.
        return false;
    }
}
