/*
 * Carries the credentials from PasswordOAuth2AuthorizedClientProvider to the password request
 * converter. The constructor throws IllegalArgumentException unless the registration is configured
 * for the password grant and both username and password have text. As a result, the converter
 * never sends blank credentials.
 */
package com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint;

import org.springframework.security.oauth2.client.endpoint.AbstractOAuth2AuthorizationGrantRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.util.Assert;

/**
 * A password grant token request: the client registration plus the resource owner's credentials.
 */
public class OAuth2PasswordGrantRequest extends AbstractOAuth2AuthorizationGrantRequest {

    private final String username;

    private final String password;

    public OAuth2PasswordGrantRequest(ClientRegistration clientRegistration, String username, String password) {
        super(AuthorizationGrantTypeLegacy.PASSWORD, clientRegistration);
        // The grant type passed to super is fixed, so this check rejects a registration that was
        // built for a different grant.
        Assert.isTrue(AuthorizationGrantTypeLegacy.PASSWORD.equals(clientRegistration.getAuthorizationGrantType()),
                "clientRegistration.authorizationGrantType must be password");
        Assert.hasText(username, "username cannot be empty");
        Assert.hasText(password, "password cannot be empty");
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
