/*
 * Builds the token endpoint RequestEntity for one grant type; subclasses supply the grant's own
 * parameters through createGrantParameters. convert takes headers from headersConverter, which by
 * default already carry any Basic client credentials. It then assembles the parameter map and
 * sends it either as the body or in the query string, depending on httpMethod. Subclasses can call
 * addScopes to add a space-separated scope parameter.
 */
package com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint;

import com.lordeTia.ws.impl.rest.oauth.CustomOAuth2AuthorizationGrantRequestEntityUtils;

import java.net.URI;
import java.util.Set;

import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.security.oauth2.client.endpoint.AbstractOAuth2AuthorizationGrantRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Turns a grant request into the token endpoint request: the grant parameters, the client id
 * unless the client authenticates with Basic, and the client secret with client_secret_post. A POST
 * carries them as a form body; any other method carries them in the query string.
 */
abstract class AbstractLegacyGrantRequestEntityConverter<T extends AbstractOAuth2AuthorizationGrantRequest> implements Converter<T, RequestEntity<?>> {

    /**
     * POST unless setHttpMethod sets another method; passing null there restores POST.
     */
    private HttpMethod httpMethod = HttpMethod.POST;

    /**
     * Can be replaced through setHeadersConverter; whatever it returns is used as is, for POST and
     * for other methods alike.
     */
    private Converter<T, HttpHeaders> headersConverter =
            grantRequest -> CustomOAuth2AuthorizationGrantRequestEntityUtils.getTokenRequestHeaders(grantRequest.getClientRegistration());

    protected abstract MultiValueMap<String, String> createGrantParameters(T grantRequest);

    @Override
    public RequestEntity<?> convert(T grantRequest) {
        ClientRegistration clientRegistration = grantRequest.getClientRegistration();
        HttpHeaders headers = headersConverter.convert(grantRequest);

        MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
        // grant_type comes first, then the subclass parameters, then the client credentials, and
        // LinkedMultiValueMap keeps that order. Example for a password grant with
        // client_secret_post and scopes read and write: grant_type=password, username, password,
        // scope holding both scopes, client_id, client_secret.
        parameters.add(OAuth2ParameterNames.GRANT_TYPE, grantRequest.getGrantType().getValue());
        parameters.addAll(createGrantParameters(grantRequest));
        ClientAuthenticationMethod authMethod = clientRegistration.getClientAuthenticationMethod();
        // With Basic, the client id travels in the Authorization header, so it is left out here;
        // any other method, including none, sends it as a parameter.
        if (!ClientAuthenticationMethod.CLIENT_SECRET_BASIC.equals(authMethod)) {
            parameters.add(OAuth2ParameterNames.CLIENT_ID, clientRegistration.getClientId());
        }
        // Only client_secret_post puts the secret among the parameters.
        if (ClientAuthenticationMethod.CLIENT_SECRET_POST.equals(authMethod)) {
            parameters.add(OAuth2ParameterNames.CLIENT_SECRET, clientRegistration.getClientSecret());
        }

        // URI.create throws IllegalArgumentException for a malformed token URI.
        URI tokenUri = URI.create(clientRegistration.getProviderDetails().getTokenUri());
        if (HttpMethod.POST.equals(httpMethod)) {
            return new RequestEntity<>(parameters, headers, httpMethod, tokenUri);
        }
        // encode percent-encodes the raw values into the query, so a password such as a&b cannot
        // split into two parameters.
        URI uriWithParams = UriComponentsBuilder.fromUri(tokenUri).queryParams(parameters).build().encode().toUri();
        return new RequestEntity<>(headers, httpMethod, uriWithParams);
    }

    protected static void addScopes(MultiValueMap<String, String> parameters, Set<String> scopes) {
        if (scopes != null && !scopes.isEmpty()) {
            // Joins the scopes with single spaces in the set's iteration order; a null or empty
            // set adds no scope parameter.
            parameters.add(OAuth2ParameterNames.SCOPE, StringUtils.collectionToDelimitedString(scopes, " "));
        }
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.POST;
    }

    public void setHeadersConverter(Converter<T, HttpHeaders> headersConverter) {
        this.headersConverter = headersConverter;
    }
}
