/*
 * Formats OAuth2 events as task log entries, each call ending its argument list with getClass().
 * describe renders a client as its principal plus its two tokens, and a token as its issue and
 * expiry instants, printing none for a missing client or token.
 */
package com.lordeTia.ws.impl.rest.oauth;

import com.lordeTia.service.logging.TaskLogger;

import java.net.URI;

import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.core.AbstractOAuth2Token;

/**
 * Writes OAuth2 token events to the task logger. Tokens are described by their issue and expiry
 * times only; token values are never logged.
 */
public class OAuthLoggerImpl implements OAuthLogger {

    private final TaskLogger taskLogger;

    public OAuthLoggerImpl(TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }

    @Override
    public void logAuthorizedClient(String eventName, OAuth2AuthorizedClient oAuth2AuthorizedClient) {
        // eventName fills the first placeholder; for example, an event named refreshed gives
        // "OAuth2 refreshed: principal=...".
        taskLogger.log("OAuth2 {}: {}", eventName, describe(oAuth2AuthorizedClient), getClass());
    }

    @Override
    public void executingWithoutToken() {
        taskLogger.log("OAuth2: no access token available, executing the request without one.", getClass());
    }

    @Override
    public void invalidatingAccessToken(OAuth2AuthorizedClient oAuth2AuthorizedClient) {
        taskLogger.log("OAuth2: invalidating access token: {}", describe(oAuth2AuthorizedClient), getClass());
    }

    @Override
    public void requestFailedWith40X(URI requestUri, OAuth2AuthorizedClient oAuth2AuthorizedClient) {
        taskLogger.log("OAuth2: request to '{}' failed with a 4xx response, access token: {}", requestUri, describe(oAuth2AuthorizedClient), getClass());
    }

    /**
     * Example result: principal=user, accessToken=[issuedAt=..., expiresAt=...], refreshToken=none
     * when no refresh token was issued.
     */
    private static String describe(OAuth2AuthorizedClient client) {
        if (client == null) {
            return "none";
        }
        return "principal=" + client.getPrincipalName()
                + ", accessToken=" + describe(client.getAccessToken())
                + ", refreshToken=" + describe(client.getRefreshToken());
    }

    private static String describe(AbstractOAuth2Token token) {
        if (token == null) {
            return "none";
        }
        // Instants print in ISO-8601 form through Instant.toString; a missing instant prints as
        // null.
        return "[issuedAt=" + token.getIssuedAt() + ", expiresAt=" + token.getExpiresAt() + "]";
    }
}
