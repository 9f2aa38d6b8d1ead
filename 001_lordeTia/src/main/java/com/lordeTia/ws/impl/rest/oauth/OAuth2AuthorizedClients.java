/*
 * Operations that remove or expire the stored OAuth2 authorized client. The RestTemplate
 * interceptor calls them after an authorization failure or a 4xx response.
 */
package com.lordeTia.ws.impl.rest.oauth;

import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;

public interface OAuth2AuthorizedClients {

    void clear();

    void clear(OAuth2AuthorizedClient clientToClear);

    void invalidateAccessToken(OAuth2AuthorizedClient clientToInvalidate);
}
