/*
 * Supplies the OAuth2 client settings used to get ServiceNow access tokens, read from Spring
 * properties through field and setter injection. Most getters return the injected values
 * unchanged. Three methods derive their result. The token URL is built from the configured path
 * and the instance URL given by ServiceNowUrlProvider. Two methods map configured strings to
 * Spring Security authentication-method constants, each with a fallback when the text matches no
 * key.
 */
package com.lordeTia.ws;

import com.google.common.collect.ImmutableMap;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.context.ServiceNowUrlProvider;

import java.time.Duration;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.security.oauth2.core.AuthenticationMethod;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.stereotype.Component;

@Component
public class ServiceNowOAuth2ConfigImpl implements ServiceNowOAuth2Config {

    /**
     * Path appended to the instance URL when accessTokenUri is null or empty.
     */
    private static final String DEFAULT_OAUTH_TOKEN_URI = "oauth_token.do";

    /**
     * Keys are each constant's own getValue() text, and userInfoAuthorizationMethod() does not
     * change case before lookup, so the property must match that text exactly.
     */
    private static final ImmutableMap<String, AuthenticationMethod> authMethods = ImmutableMap.of(
        AuthenticationMethod.HEADER.getValue(), AuthenticationMethod.HEADER,
        AuthenticationMethod.FORM.getValue(), AuthenticationMethod.FORM,
        AuthenticationMethod.QUERY.getValue(), AuthenticationMethod.QUERY
    );

    /**
     * Accepts both the short and the full spelling of each method. All keys are lowercase because
     * clientAuthMethod() lowercases the property before looking it up.
     */
    private static final ImmutableMap<String, ClientAuthenticationMethod> clientAuthMethods = ImmutableMap.of(
            "basic", ClientAuthenticationMethod.CLIENT_SECRET_BASIC,
            "client_secret_basic", ClientAuthenticationMethod.CLIENT_SECRET_BASIC,
            "post", ClientAuthenticationMethod.CLIENT_SECRET_POST,
            "client_secret_post", ClientAuthenticationMethod.CLIENT_SECRET_POST,
            "none", ClientAuthenticationMethod.NONE
    );

    @Autowired
    private ServiceNowUrlProvider serviceNowUrlProvider;

    @Value("${serviceNow.oauth2.clientId:}")
    private String clientId;

    @Value("${serviceNow.oauth2.clientSecret:}")
    private String clientSecret;

    @Value("${serviceNow.oauth2.accessTokenUri:}")
    private String accessTokenUri;

    /**
     * Unlike the other OAuth2 properties, this one has no default after the colon, so it has to be
     * supplied. Spring converts the text to the OAuth2Flow constant.
     */
    @Value("${serviceNow.oauth2.flow}")
    private OAuth2Flow flow;

    @Value("${serviceNow.oauth2.clientAuthMethod:}")
    private String clientAuthMethod;

    @Value("${serviceNow.oauth2.userInfoAuthMethod:}")
    private String userInfoAuthMethod;

    /**
     * Spring converts the property text to an HttpMethod, and POST is used when the property is
     * absent.
     */
    @Value("${serviceNow.oauth2.tokenHttpMethod:POST}")
    private HttpMethod httpMethod;

    @Value("${serviceNow.oauth2.audience:}")
    private String audience;

    @Value("${lordeTia.debug.logOAuth:false}")
    private boolean debugLoggingEnabled;

    /**
     * Filled only by setClockSkew, which injection calls with the configured seconds or 60.
     */
    private Duration clockSkew;

    /**
     * Filled only by setScopes, from the comma-separated scopes property.
     */
    private List<String> scopes;

    public ServiceNowOAuth2ConfigImpl() {
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public String getClientSecret() {
        return clientSecret;
    }

    @Override
    public String getAccessTokenUrl() {
        if (accessTokenUri != null && (accessTokenUri.startsWith("http://") || accessTokenUri.startsWith("https://"))) {
            return accessTokenUri; // The accessTokenUri points to a full URL
        } else { // The accessTokenUri is relative to the instance URL
            // A slash is added only if the instance URL lacks one. For example, instance URL
            // "base" with accessTokenUri "oauth/token" gives "base/oauth/token", and with no
            // accessTokenUri it gives "base/oauth_token.do".
            final StringBuilder serviceNowUrl = new StringBuilder(serviceNowUrlProvider.getValue());
            if (!serviceNowUrl.toString().endsWith("/")) {
                serviceNowUrl.append("/");
            }

            if (accessTokenUri != null && !accessTokenUri.isEmpty()) {
                serviceNowUrl.append(accessTokenUri);
            } else {
                serviceNowUrl.append(DEFAULT_OAUTH_TOKEN_URI); // If not set, use a default
            }

            return serviceNowUrl.toString();
        }
    }

    @Override
    public List<String> getScopes() {
        return scopes;
    }

    @Override
    public OAuth2Flow getFlow() {
        return flow;
    }

    @Override
    public ClientAuthenticationMethod clientAuthMethod() {
        // The property is lowercased, and null is treated as an empty key. For example, "POST"
        // becomes "post" and gives CLIENT_SECRET_POST, while an empty or unrecognised value gives
        // CLIENT_SECRET_BASIC.
        return clientAuthMethods.getOrDefault(clientAuthMethod != null ? clientAuthMethod.toLowerCase() : "", ClientAuthenticationMethod.CLIENT_SECRET_BASIC);
    }

    @Override
    public AuthenticationMethod userInfoAuthorizationMethod() {
        // Any value that is not an exact key, including a different letter case, falls back to
        // HEADER.
        return authMethods.getOrDefault(userInfoAuthMethod, AuthenticationMethod.HEADER);
    }

    @Override
    public HttpMethod getHttpMethod() {
        return httpMethod;
    }


    @Override
    public String getAudience() {
        return audience;
    }

    /**
     * Setter injection lets the raw comma-separated text be turned into a list by
     * StringUtilsExtension.csvAsList before it is stored.
     */
    @Value("${serviceNow.oauth2.scopes:}")
    public void setScopes(final String scopes) {
        this.scopes = StringUtilsExtension.csvAsList(scopes);
    }

    /**
     * Property is read in whole seconds. The default of 60 becomes a 60-second Duration.
     */
    @Value("${serviceNow.oauth2.clockSkewSeconds:60}")
    public void setClockSkew(int clockSkew) {
        this.clockSkew = Duration.ofSeconds(clockSkew);
    }

    @Override
    public Duration clockSkew() {
        return this.clockSkew;
    }

    @Override
    public boolean debugLoggingEnabled() {
        return debugLoggingEnabled;
    }
}
