/*
 * Supplies the refresh token grant's own parameters; the base converter adds grant_type and the
 * client credentials around them.
 */
package com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint;

import org.springframework.security.oauth2.client.endpoint.OAuth2RefreshTokenGrantRequest;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Token request of the refresh token grant: the refresh token and the requested scopes.
 */
public class OAuth2RefreshTokenGrantRequestEntityConverter extends AbstractLegacyGrantRequestEntityConverter<OAuth2RefreshTokenGrantRequest> {

    @Override
    protected MultiValueMap<String, String> createGrantParameters(OAuth2RefreshTokenGrantRequest grantRequest) {
        MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
        parameters.add(OAuth2ParameterNames.REFRESH_TOKEN, grantRequest.getRefreshToken().getTokenValue());
        // Only scopes named in the grant request are sent; when there are none, the scope
        // parameter is left out entirely.
        addScopes(parameters, grantRequest.getScopes());
        return parameters;
    }
}
