/*
 * Supplies the password grant's own parameters; the base converter adds grant_type and the client
 * credentials around them.
 */
package com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Token request of the password grant: username, password and the registration's scopes.
 */
public class OAuth2PasswordGrantRequestEntityConverter extends AbstractLegacyGrantRequestEntityConverter<OAuth2PasswordGrantRequest> {

    @Override
    protected MultiValueMap<String, String> createGrantParameters(OAuth2PasswordGrantRequest grantRequest) {
        MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
        parameters.add(OAuth2ParameterNamesLegacy.USERNAME, grantRequest.getUsername());
        parameters.add(OAuth2ParameterNamesLegacy.PASSWORD, grantRequest.getPassword());
        // Scopes come from the registration, not from the request, and are left out when the
        // registration has none.
        addScopes(parameters, grantRequest.getClientRegistration().getScopes());
        return parameters;
    }
}
