package com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint;

import org.springframework.security.oauth2.core.AuthorizationGrantType;

/**
 * Grant types Spring Security no longer declares: the resource owner password credentials grant
 * (RFC 6749 section 4.3).
 */
public final class AuthorizationGrantTypeLegacy {

    public static final AuthorizationGrantType PASSWORD = new AuthorizationGrantType("password");

    private AuthorizationGrantTypeLegacy() {
    }
}
