/*
 * Acts on the authorized client stored under registration id "ServiceNow" and the principal from
 * OAuth2PrincipalProvider, using OAuth2AuthorizedClientService. The operations that take a client
 * first reload the stored one and compare tokens, and they act only when those tokens match.
 * Expiring a token saves a copy of the client whose access token expires now, leaving the refresh
 * token in place.
 */
package com.lordeTia.ws.impl.rest.oauth;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.core.OAuth2AccessToken;

public class OAuth2AuthorizedClientsImpl implements OAuth2AuthorizedClients {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final OAuth2AuthorizedClientService oAuth2AuthorizedClientService;
    private final OAuth2PrincipalProvider oAuth2PrincipalProvider;

    public OAuth2AuthorizedClientsImpl(OAuth2AuthorizedClientService oAuth2AuthorizedClientService, OAuth2PrincipalProvider oAuth2PrincipalProvider) {
        this.oAuth2AuthorizedClientService = oAuth2AuthorizedClientService;
        this.oAuth2PrincipalProvider = oAuth2PrincipalProvider;
    }

    @Override
    public void clear() {
        // Removes the stored client with no comparison.
        oAuth2AuthorizedClientService.removeAuthorizedClient("ServiceNow", oAuth2PrincipalProvider.getPrincipal());
    }

    @Override
    public void clear(OAuth2AuthorizedClient clientToClear) {
        // A null argument means there is no snapshot to compare with, so removal happens
        // unconditionally, exactly as in clear().
        if (clientToClear == null) {
            oAuth2AuthorizedClientService.removeAuthorizedClient("ServiceNow", oAuth2PrincipalProvider.getPrincipal());
            return;
        }
        OAuth2AuthorizedClient currentClient = oAuth2AuthorizedClientService.loadAuthorizedClient("ServiceNow", oAuth2PrincipalProvider.getPrincipal());
        if (currentClient == null) {
            return;
        }

        // Both the access token and the refresh token must match. Objects.equals treats two null
        // refresh tokens as equal, so clients without refresh tokens are matched on the access
        // token alone.
        if (Objects.equals(currentClient.getAccessToken(), clientToClear.getAccessToken())
            && Objects.equals(currentClient.getRefreshToken(), clientToClear.getRefreshToken())) {
            oAuth2AuthorizedClientService.removeAuthorizedClient("ServiceNow", oAuth2PrincipalProvider.getPrincipal());
        }
    }

    @Override
    public void invalidateAccessToken(OAuth2AuthorizedClient clientToInvalidate) {
        if (clientToInvalidate == null || clientToInvalidate.getAccessToken() == null) {
            logger.debug("Not invalidating access token. {} is null", clientToInvalidate == null ? "ClientToInvalidate" : "Access token");
            return;
        }

        // Copy all information and set a new expiry
        OAuth2AuthorizedClient newClientWithExpiredAccessToken = new OAuth2AuthorizedClient(
                clientToInvalidate.getClientRegistration(), clientToInvalidate.getPrincipalName(),
                copyAccessTokenAndMakeItExpired(clientToInvalidate), clientToInvalidate.getRefreshToken());

        // Reloads the stored client to compare it; the expired copy built above is saved only if
        // this check passes.
        OAuth2AuthorizedClient client = oAuth2AuthorizedClientService.loadAuthorizedClient(
                "ServiceNow", oAuth2PrincipalProvider.getPrincipal());

        // Only update if the stored access token is still the one being invalidated
        if (client != null && Objects.equals(client.getAccessToken(), clientToInvalidate.getAccessToken())) {
            // The Authentication is rebuilt from the provider's principal, so the save uses the
            // same key as load and remove.
            oAuth2AuthorizedClientService.saveAuthorizedClient(newClientWithExpiredAccessToken, new OAuthAuthenticationWrapper(oAuth2PrincipalProvider.getPrincipal()));
        }
    }

    /**
     * Keeps the type, value and issue time and sets the expiry to the present moment, so the next
     * authorize call sees an expired token and acts on it.
     */
    private static OAuth2AccessToken copyAccessTokenAndMakeItExpired(OAuth2AuthorizedClient client) {
        return new OAuth2AccessToken(client.getAccessToken().getTokenType(), client.getAccessToken().getTokenValue(), client.getAccessToken().getIssuedAt(), Instant.now());
    }

    /**
     * The smallest Authentication that saveAuthorizedClient can accept: it has no authorities and
     * null credentials. Because the principal is a plain String, getName returns that string
     * itself.
     */
    private static class OAuthAuthenticationWrapper extends AbstractAuthenticationToken {

        private final String principal;

        public OAuthAuthenticationWrapper(String principal) {
            super(List.of());
            this.principal = principal;
        }

        @Override
        public Object getCredentials() {
            return null;
        }

        @Override
        public Object getPrincipal() {
            return principal;
        }
    }
}
