package com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint;

import java.util.Set;

import org.springframework.security.oauth2.client.endpoint.OAuth2RefreshTokenGrantRequest;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;

/**
 * Token response client of the refresh token grant, sent through the same RestOperations as the
 * password grant. A response without a refresh token keeps the one that was sent.
 */
public class DefaultRefreshTokenTokenResponseClient extends AbstractLegacyTokenResponseClient<OAuth2RefreshTokenGrantRequest> {

    public DefaultRefreshTokenTokenResponseClient() {
        super(new OAuth2RefreshTokenGrantRequestEntityConverter());
    }

    @Override
    protected Set<String> requestedScopes(OAuth2RefreshTokenGrantRequest grantRequest) {
        Set<String> scopes = grantRequest.getScopes();
        return scopes.isEmpty() ? grantRequest.getAccessToken().getScopes() : scopes;
    }

    @Override
    public OAuth2AccessTokenResponse getTokenResponse(OAuth2RefreshTokenGrantRequest grantRequest) {
        OAuth2AccessTokenResponse tokenResponse = super.getTokenResponse(grantRequest);
        if (tokenResponse.getRefreshToken() == null) {
            tokenResponse = OAuth2AccessTokenResponse.withResponse(tokenResponse)
                    .refreshToken(grantRequest.getRefreshToken().getTokenValue())
                    .build();
        }
        return tokenResponse;
    }
}
