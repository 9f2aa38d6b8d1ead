/*
 * Gives each of the four OAuthLogger callbacks an empty body, so callers can always call the
 * logger and no token description is ever built while this implementation is in use.
 */
package com.lordeTia.ws.impl.rest.oauth;

import java.net.URI;

import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;

/**
 * Used when OAuth2 debug logging is off: every event is discarded.
 */
public class OAuthLoggerNoop implements OAuthLogger {

    @Override
    public void logAuthorizedClient(String eventName, OAuth2AuthorizedClient oAuth2AuthorizedClient) {
    }

    @Override
    public void executingWithoutToken() {
    }

    @Override
    public void invalidatingAccessToken(OAuth2AuthorizedClient oAuth2AuthorizedClient) {
    }

    @Override
    public void requestFailedWith40X(URI requestUri, OAuth2AuthorizedClient oAuth2AuthorizedClient) {
    }
}
