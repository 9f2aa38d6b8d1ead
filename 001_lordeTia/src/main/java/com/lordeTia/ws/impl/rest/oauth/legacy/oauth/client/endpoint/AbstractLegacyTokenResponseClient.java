/*
 * Holds the send-and-parse step shared by the grant response clients. getTokenResponse converts
 * the grant request, exchanges it through restOperations and turns every failure into an
 * OAuth2AuthorizationException with the code invalid_token_response. That covers both a
 * RestClientException and a response with no body. restOperations has no default and must be set
 * before the first call; subclasses supply requestedScopes, which fills in a token response that
 * lacks scopes.
 */
package com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint;

import java.util.Set;

import org.springframework.core.convert.converter.Converter;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.client.endpoint.AbstractOAuth2AuthorizationGrantRequest;
import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.core.OAuth2AuthorizationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;
import org.springframework.util.Assert;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;

/**
 * Sends the converted token request through the given RestOperations and reads the token response
 * (the RestOperations must hold an OAuth2AccessTokenResponseHttpMessageConverter). A response
 * without scopes is given the requested ones, as RFC 6749 section 5.1 allows.
 */
abstract class AbstractLegacyTokenResponseClient<T extends AbstractOAuth2AuthorizationGrantRequest> implements OAuth2AccessTokenResponseClient<T> {

    /**
     * The single error code used for every failure this class raises.
     */
    private static final String INVALID_TOKEN_RESPONSE_ERROR_CODE = "invalid_token_response";

    private Converter<T, RequestEntity<?>> requestEntityConverter;

    private RestOperations restOperations;

    protected AbstractLegacyTokenResponseClient(Converter<T, RequestEntity<?>> requestEntityConverter) {
        this.requestEntityConverter = requestEntityConverter;
    }

    protected abstract Set<String> requestedScopes(T grantRequest);

    @Override
    public OAuth2AccessTokenResponse getTokenResponse(T grantRequest) {
        Assert.notNull(grantRequest, "grantRequest cannot be null");
        Assert.notNull(restOperations, "restOperations must be set");
        // Conversion runs outside the try, so an exception from the converter propagates
        // unwrapped.
        RequestEntity<?> request = requestEntityConverter.convert(grantRequest);
        OAuth2AccessTokenResponse tokenResponse;
        try {
            ResponseEntity<OAuth2AccessTokenResponse> response = restOperations.exchange(request, OAuth2AccessTokenResponse.class);
            tokenResponse = response.getBody();
        } catch (RestClientException e) {
            OAuth2Error error = new OAuth2Error(INVALID_TOKEN_RESPONSE_ERROR_CODE,
                    "An error occurred while attempting to retrieve the OAuth 2.0 Access Token Response: " + e.getMessage(), null);
            // The cause is kept, so the underlying HTTP or I/O error stays in the stack trace, and
            // its message is copied into the error description.
            throw new OAuth2AuthorizationException(error, e);
        }
        if (tokenResponse == null) {
            throw new OAuth2AuthorizationException(new OAuth2Error(INVALID_TOKEN_RESPONSE_ERROR_CODE, "Empty OAuth 2.0 Access Token Response", null));
        }
        // Scopes in the response take precedence when present. Example: the request asks for read
        // and write and the response names no scopes, so the token is rebuilt with read and write.
        // If nothing was requested either, the response is returned unchanged.
        if (tokenResponse.getAccessToken().getScopes().isEmpty() && !requestedScopes(grantRequest).isEmpty()) {
            tokenResponse = OAuth2AccessTokenResponse.withResponse(tokenResponse).scopes(requestedScopes(grantRequest)).build();
        }
        return tokenResponse;
    }

    public void setRequestEntityConverter(Converter<T, RequestEntity<?>> requestEntityConverter) {
        Assert.notNull(requestEntityConverter, "requestEntityConverter cannot be null");
        this.requestEntityConverter = requestEntityConverter;
    }

    public void setRestOperations(RestOperations restOperations) {
        // Must be called before getTokenResponse, which asserts that this field is set.
        Assert.notNull(restOperations, "restOperations cannot be null");
        this.restOperations = restOperations;
    }
}
