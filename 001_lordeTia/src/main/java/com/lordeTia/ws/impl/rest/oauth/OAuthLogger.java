/*
 * Event hooks around OAuth2 authorization and requests. createRestTemplate uses OAuthLoggerImpl
 * when debug logging is configured and OAuthLoggerNoop otherwise.
 */
package com.lordeTia.ws.impl.rest.oauth;

import java.net.URI;

import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;

public interface OAuthLogger {

    void logAuthorizedClient(String eventName, OAuth2AuthorizedClient oAuth2AuthorizedClient);

    void executingWithoutToken();

    void invalidatingAccessToken(OAuth2AuthorizedClient oAuth2AuthorizedClient);

    void requestFailedWith40X(URI requestUri, OAuth2AuthorizedClient oAuth2AuthorizedClient);
}
