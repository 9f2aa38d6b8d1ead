/*
 * Supplies the OAuth2 settings for a ServiceNow connection: client id and secret, token endpoint,
 * scopes, flow, how the client and user-info requests authenticate, the audience, the HTTP method
 * for token requests, the tolerated clock skew, and whether debug logging is on.
 */
package com.lordeTia.ws;

import java.time.Duration;
import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.security.oauth2.core.AuthenticationMethod;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;

public interface ServiceNowOAuth2Config {

    String getClientId();
    String getClientSecret();
    String getAccessTokenUrl();
    List<String> getScopes();
    OAuth2Flow getFlow();
    ClientAuthenticationMethod clientAuthMethod();
    AuthenticationMethod userInfoAuthorizationMethod();
    String getAudience();
    HttpMethod getHttpMethod();
    Duration clockSkew();
    boolean debugLoggingEnabled();

}
