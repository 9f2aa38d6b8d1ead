/*
 * Binds the shared response client to the password grant converter. A response without scopes is
 * filled with the registration's scopes, the same set the converter sends.
 */
package com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint;

import java.util.Set;

/**
 * Token response client of the resource owner password credentials grant.
 */
public class DefaultPasswordTokenResponseClient extends AbstractLegacyTokenResponseClient<OAuth2PasswordGrantRequest> {

    public DefaultPasswordTokenResponseClient() {
        super(new OAuth2PasswordGrantRequestEntityConverter());
    }

    @Override
    protected Set<String> requestedScopes(OAuth2PasswordGrantRequest grantRequest) {
        return grantRequest.getClientRegistration().getScopes();
    }
}
