package com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint;

import org.springframework.security.oauth2.client.OAuth2AuthorizationContext;

/**
 * Token request parameters of the password grant, and the authorization context attributes that
 * carry the resource owner's credentials to PasswordOAuth2AuthorizedClientProvider.
 */
public final class OAuth2ParameterNamesLegacy {

    public static final String USERNAME = "username";

    public static final String PASSWORD = "password";

    public static final String USERNAME_ATTRIBUTE_NAME = OAuth2AuthorizationContext.class.getName().concat(".USERNAME");

    public static final String PASSWORD_ATTRIBUTE_NAME = OAuth2AuthorizationContext.class.getName().concat(".PASSWORD");

    private OAuth2ParameterNamesLegacy() {
    }
}
