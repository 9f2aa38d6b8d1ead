package com.lordeTia.ws.impl.rest.oauth;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;

/**
 * Headers of a token request: JSON is accepted, the body is a form, and with client_secret_basic
 * the client id and secret go into a Basic Authorization header (form-url-encoded first, as RFC
 * 6749 section 2.3.1 asks).
 */
public final class CustomOAuth2AuthorizationGrantRequestEntityUtils {

    private static final MediaType FORM_URL_ENCODED = MediaType.valueOf(MediaType.APPLICATION_FORM_URLENCODED_VALUE + ";charset=UTF-8");

    private CustomOAuth2AuthorizationGrantRequestEntityUtils() {
    }

    public static HttpHeaders getTokenRequestHeaders(ClientRegistration clientRegistration) {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        headers.setContentType(FORM_URL_ENCODED);
        if (ClientAuthenticationMethod.CLIENT_SECRET_BASIC.equals(clientRegistration.getClientAuthenticationMethod())) {
            headers.setBasicAuth(encode(clientRegistration.getClientId()), encode(clientRegistration.getClientSecret()));
        }
        return headers;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
