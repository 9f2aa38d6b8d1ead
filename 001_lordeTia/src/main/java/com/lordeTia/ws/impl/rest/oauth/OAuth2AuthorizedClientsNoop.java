/*
 * Every operation does nothing, so with this implementation the interceptor's clearing and
 * expiring steps leave the stored client untouched.
 */
package com.lordeTia.ws.impl.rest.oauth;

import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;

public class OAuth2AuthorizedClientsNoop implements OAuth2AuthorizedClients {

    @Override
    public void clear() {
        // Not supported
    }

    @Override
    public void clear(OAuth2AuthorizedClient client) {
        // Not supported
    }

    @Override
    public void invalidateAccessToken(OAuth2AuthorizedClient clientToInvalidate) {
        // Not supported
    }
}
