/*
 * Plugs the password grant into Spring Security's chain of authorized client providers. authorize
 * checks, in order, that the registration uses the password grant, that both credential attributes
 * have text, and that a new token is due; any failed check returns null. When a token is due, it
 * builds an OAuth2PasswordGrantRequest, fetches the token through the configured response client
 * and wraps the tokens in a new OAuth2AuthorizedClient for the context's principal. Expiry is
 * judged against the system UTC clock minus a configurable skew.
 */
package com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client;

import com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint.AuthorizationGrantTypeLegacy;
import com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint.DefaultPasswordTokenResponseClient;
import com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint.OAuth2ParameterNamesLegacy;
import com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint.OAuth2PasswordGrantRequest;

import java.time.Clock;
import java.time.Duration;

import org.springframework.security.oauth2.client.ClientAuthorizationException;
import org.springframework.security.oauth2.client.OAuth2AuthorizationContext;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientProvider;
import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.OAuth2AuthorizationException;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Authorizes a client with the resource owner password credentials grant, using the username and
 * password given as context attributes. It acts when the client has no token yet, or when its
 * access token has expired (within the clock skew) and there is no refresh token to renew it with;
 * otherwise it returns null and leaves the client to the refresh token provider.
 */
public class PasswordOAuth2AuthorizedClientProvider implements OAuth2AuthorizedClientProvider {

    /**
     * The default client has no RestOperations and fails its assertion on first use, so it must be
     * configured or replaced through setAccessTokenResponseClient.
     */
    private OAuth2AccessTokenResponseClient<OAuth2PasswordGrantRequest> accessTokenResponseClient = new DefaultPasswordTokenResponseClient();

    /**
     * Tokens count as expired this long before their stated expiry, so they are renewed before
     * they lapse.
     */
    private Duration clockSkew = Duration.ofSeconds(60);

    private final Clock clock = Clock.systemUTC();

    @Override
    public OAuth2AuthorizedClient authorize(OAuth2AuthorizationContext context) {
        Assert.notNull(context, "context cannot be null");
        ClientRegistration clientRegistration = context.getClientRegistration();
        if (!AuthorizationGrantTypeLegacy.PASSWORD.equals(clientRegistration.getAuthorizationGrantType())) {
            return null;
        }

        // Both values come from context attributes, so a token is fetched only when the caller put
        // credentials into the authorization request; if either is missing or blank, the provider
        // returns null.
        String username = context.getAttribute(OAuth2ParameterNamesLegacy.USERNAME_ATTRIBUTE_NAME);
        String password = context.getAttribute(OAuth2ParameterNamesLegacy.PASSWORD_ATTRIBUTE_NAME);
        if (!StringUtils.hasText(username) || !StringUtils.hasText(password)) {
            return null;
        }

        OAuth2AuthorizedClient authorizedClient = context.getAuthorizedClient();
        // Four cases: with no client yet, a token is fetched; a client whose token is still valid
        // returns null; an expired token with a refresh token also returns null, leaving renewal
        // to the refresh provider; only an expired token with no refresh token is fetched again.
        if (authorizedClient != null
                && (!hasTokenExpired(authorizedClient.getAccessToken()) || authorizedClient.getRefreshToken() != null)) {
            return null;
        }

        OAuth2PasswordGrantRequest grantRequest = new OAuth2PasswordGrantRequest(clientRegistration, username, password);
        OAuth2AccessTokenResponse tokenResponse;
        try {
            tokenResponse = accessTokenResponseClient.getTokenResponse(grantRequest);
        } catch (OAuth2AuthorizationException e) {
            // Token endpoint failures are rethrown tagged with the registration id, keeping the
            // OAuth2 error, for example invalid_token_response from the response client.
            throw new ClientAuthorizationException(e.getError(), clientRegistration.getRegistrationId(), e);
        }
        // The refresh token is whatever the endpoint returned and may be null; in that case later
        // expiries re-run the password grant instead of refreshing.
        return new OAuth2AuthorizedClient(clientRegistration, context.getPrincipal().getName(),
                tokenResponse.getAccessToken(), tokenResponse.getRefreshToken());
    }

    private boolean hasTokenExpired(OAuth2Token token) {
        // A token without an expiry never counts as expired. Example: with expiresAt at 12:00:00
        // and the default 60-second skew, the token is expired from just after 11:59:00.
        return token.getExpiresAt() != null && clock.instant().isAfter(token.getExpiresAt().minus(clockSkew));
    }

    public void setAccessTokenResponseClient(OAuth2AccessTokenResponseClient<OAuth2PasswordGrantRequest> accessTokenResponseClient) {
        Assert.notNull(accessTokenResponseClient, "accessTokenResponseClient cannot be null");
        this.accessTokenResponseClient = accessTokenResponseClient;
    }

    public void setClockSkew(Duration clockSkew) {
        Assert.notNull(clockSkew, "clockSkew cannot be null");
        // Zero is allowed and means tokens expire exactly at expiresAt.
        Assert.isTrue(!clockSkew.isNegative(), "clockSkew must be >= 0");
        this.clockSkew = clockSkew;
    }
}
