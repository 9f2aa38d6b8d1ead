/*
 * Builds the Spring Security OAuth2 objects used against ServiceNow. The token response clients
 * for the password, refresh-token and client-credentials grants all take their request headers
 * from CustomOAuth2AuthorizationGrantRequestEntityUtils and send through a RestTemplate the caller
 * supplies. The authorized-client providers wrap those clients and apply the configured clock
 * skew, and the client manager joins one provider with the registration repository and the
 * authorized-client service. createRestTemplate returns a RestTemplate whose interceptor, on every
 * request, authorizes through that manager, sets the bearer token, and calls
 * OAuth2AuthorizedClients to clear or expire the stored client when authorization throws or the
 * response is a 4xx.
 */
package com.lordeTia.ws.impl.rest.oauth;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.ws.ServiceNowOAuth2Config;
import com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.PasswordOAuth2AuthorizedClientProvider;
import com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint.DefaultPasswordTokenResponseClient;
import com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint.DefaultRefreshTokenTokenResponseClient;
import com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint.OAuth2PasswordGrantRequestEntityConverter;
import com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint.OAuth2RefreshTokenGrantRequestEntityConverter;

import java.util.List;

import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.AuthorizedClientServiceOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizeRequest;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientProvider;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.RefreshTokenOAuth2AuthorizedClientProvider;
import org.springframework.security.oauth2.client.endpoint.OAuth2RefreshTokenGrantRequest;
import org.springframework.security.oauth2.client.endpoint.RestClientClientCredentialsTokenResponseClient;
import org.springframework.security.oauth2.client.http.OAuth2ErrorResponseErrorHandler;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.http.converter.OAuth2AccessTokenResponseHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestTemplate;

public class BeanCreatorUtils {

    /**
     * Holds only static factory methods, so it is never instantiated.
     */
    private BeanCreatorUtils() {
    }

    /**
     * The token request uses the HTTP method from configuration, and its headers are built only
     * from the client registration in place of the converter's default headers.
     */
    public static DefaultPasswordTokenResponseClient createDefaultPasswordTokenResponseClient(RestTemplate restTemplate, ServiceNowOAuth2Config oAuth2Config) {
        OAuth2PasswordGrantRequestEntityConverter requestEntityConverter = new OAuth2PasswordGrantRequestEntityConverter();
        requestEntityConverter.setHttpMethod(oAuth2Config.getHttpMethod());
        requestEntityConverter.setHeadersConverter(authorizationGrantRequest -> CustomOAuth2AuthorizationGrantRequestEntityUtils.getTokenRequestHeaders(authorizationGrantRequest.getClientRegistration()));

        DefaultPasswordTokenResponseClient defaultPasswordTokenResponseClient = new DefaultPasswordTokenResponseClient();
        defaultPasswordTokenResponseClient.setRestOperations(restTemplate);
        defaultPasswordTokenResponseClient.setRequestEntityConverter(requestEntityConverter);
        return defaultPasswordTokenResponseClient;
    }

    /**
     * Uses the same header rule as the password client but keeps the converter's default HTTP
     * method.
     */
    public static DefaultRefreshTokenTokenResponseClient createDefaultRefreshTokenTokenResponseClient(RestTemplate restTemplate) {
        Converter<OAuth2RefreshTokenGrantRequest, HttpHeaders> headersConverter = authorizationGrantRequest -> CustomOAuth2AuthorizationGrantRequestEntityUtils.getTokenRequestHeaders(authorizationGrantRequest.getClientRegistration());
        OAuth2RefreshTokenGrantRequestEntityConverter oAuth2RefreshTokenGrantRequestEntityConverter = new OAuth2RefreshTokenGrantRequestEntityConverter();
        oAuth2RefreshTokenGrantRequestEntityConverter.setHeadersConverter(headersConverter);

        DefaultRefreshTokenTokenResponseClient client = new DefaultRefreshTokenTokenResponseClient();
        client.setRestOperations(restTemplate);
        client.setRequestEntityConverter(oAuth2RefreshTokenGrantRequestEntityConverter);
        return client;
    }

    public static PasswordOAuth2AuthorizedClientProvider createPasswordOAuth2AuthorizedClientProvider(DefaultPasswordTokenResponseClient defaultPasswordTokenResponseClient, ServiceNowOAuth2Config serviceNowOAuth2Config) {
        PasswordOAuth2AuthorizedClientProvider provider = new PasswordOAuth2AuthorizedClientProvider();
        provider.setAccessTokenResponseClient(defaultPasswordTokenResponseClient);
        // With a clock skew, the provider treats an access token as expired that much before its
        // stated expiry and gets a new one early.
        provider.setClockSkew(serviceNowOAuth2Config.clockSkew());
        return provider;
    }

    public static RefreshTokenOAuth2AuthorizedClientProvider createRefreshTokenOAuth2AuthorizedClientProvider(DefaultRefreshTokenTokenResponseClient defaultRefreshTokenTokenResponseClient, ServiceNowOAuth2Config serviceNowOAuth2Config) {
        RefreshTokenOAuth2AuthorizedClientProvider provider = new RefreshTokenOAuth2AuthorizedClientProvider();
        provider.setAccessTokenResponseClient(defaultRefreshTokenTokenResponseClient);
        provider.setClockSkew(serviceNowOAuth2Config.clockSkew());
        return provider;
    }

    public static AuthorizedClientServiceOAuth2AuthorizedClientManager createOAuth2AuthorizedClientManager(ClientRegistrationRepository clientRegistrationRepository,
            OAuth2AuthorizedClientService authorizedClientService, OAuth2AuthorizedClientProvider authorizedClientProvider) {
        AuthorizedClientServiceOAuth2AuthorizedClientManager authorizedClientManager = new AuthorizedClientServiceOAuth2AuthorizedClientManager(
                clientRegistrationRepository, authorizedClientService);
        authorizedClientManager.setAuthorizedClientProvider(authorizedClientProvider);
        // Hands the attributes placed on each authorize request to the provider's authorization
        // context unchanged.
        authorizedClientManager.setContextAttributesMapper(OAuth2AuthorizeRequest::getAttributes);
        return authorizedClientManager;
    }

    /**
     * RestClient.create(restTemplate) builds a RestClient from the template's configuration. An
     * audience is added to the token request form only when it is non-null and not blank; for
     * example, "api" sends audience=api, while "  " sends nothing.
     */
    public static RestClientClientCredentialsTokenResponseClient createClientCredentialsTokenResponseClient(RestTemplate restTemplate, String audience) {
        var client = new RestClientClientCredentialsTokenResponseClient();
        client.setRestClient(RestClient.create(restTemplate));
        client.setHeadersConverter(grantRequest ->
                CustomOAuth2AuthorizationGrantRequestEntityUtils.getTokenRequestHeaders(grantRequest.getClientRegistration()));
        if (audience != null && !audience.isBlank()) {
            // Send the configured audience as an additional token request parameter
            client.addParametersConverter(grantRequest -> {
                var parameters = new LinkedMultiValueMap<String, String>();
                parameters.set("audience", audience);
                return parameters;
            });
        }
        return client;
    }

    public static RestTemplate createRestTemplate(AuthorizedClientServiceOAuth2AuthorizedClientManager authorizedClientManager,
            OAuth2AuthorizeRequest oAuth2AuthorizeRequest, OAuth2AuthorizedClients oAuth2AuthorizedClients, OAuth2AuthorizedClientService oAuth2AuthorizedClientService,
            TaskLogger taskLogger, ServiceNowOAuth2Config serviceNowOAuth2Config) {
        // OAuthLoggerImpl receives the task logger only when debug logging is configured;
        // otherwise every event goes to OAuthLoggerNoop.
        OAuthLogger oAuthLogger = serviceNowOAuth2Config.debugLoggingEnabled() ? new OAuthLoggerImpl(taskLogger) : new OAuthLoggerNoop();
        // The template can only write form bodies and read OAuth2 token responses. The interceptor
        // below receives each raw response before the error handler looks at it, so the 4xx check
        // still runs for failing calls.
        RestTemplate restTemplate = new RestTemplate(List.of(new FormHttpMessageConverter(), new OAuth2AccessTokenResponseHttpMessageConverter()));
        restTemplate.setErrorHandler(new OAuth2ErrorResponseErrorHandler());
        restTemplate.getInterceptors().add((request, body, execution) -> {
            String clientRegistrationId = oAuth2AuthorizeRequest.getClientRegistrationId();
            // Stays null if loading the stored client throws. In that case clear(null) in the
            // catch block removes the stored client without any comparison.
            OAuth2AuthorizedClient beforeRequestAuthorizedClient = null;
            Authentication principal = oAuth2AuthorizeRequest.getPrincipal();
            OAuth2AuthorizedClient oAuth2AuthorizedClient;
            try {
                // The stored client is looked up by registration id and principal name; the
                // snapshot is logged before authorize can refresh or replace it.
                beforeRequestAuthorizedClient = oAuth2AuthorizedClientService.loadAuthorizedClient(clientRegistrationId, principal.getName());
                oAuthLogger.logAuthorizedClient("BeforeRequestAuthorizedClient", beforeRequestAuthorizedClient);
                oAuth2AuthorizedClient = authorizedClientManager.authorize(oAuth2AuthorizeRequest);
                oAuthLogger.logAuthorizedClient("GetAccessToken", oAuth2AuthorizedClient);
            } catch (Exception e) {
                taskLogger.log("Retrieving new OAuth2 tokens.", BeanCreatorUtils.class);
                if (taskLogger.isDebugEnabled()) {
                    taskLogger.logDebug("Failed authenticate against OAuth2 token provider: ", ExceptionUtils.getMessage(e), BeanCreatorUtils.class);
                    taskLogger.logStackTrace(e);
                }

                /*
                 Clear the stored authorized client, but only if it is still the one captured before the authorization
                 began; if it has already been replaced in the meantime, leave it untouched. Then authorize again.
                */
                oAuth2AuthorizedClients.clear(beforeRequestAuthorizedClient);
                // This second attempt has no guard: an exception here leaves the interceptor, and
                // the request is not sent.
                oAuth2AuthorizedClient = authorizedClientManager.authorize(oAuth2AuthorizeRequest);
                oAuthLogger.logAuthorizedClient("GetAccessToken after exception", oAuth2AuthorizedClient);
            }

            // With no client or no access token, the request still goes out, without an
            // Authorization header, and the case is only logged.
            if (oAuth2AuthorizedClient == null || oAuth2AuthorizedClient.getAccessToken() == null) {
                oAuthLogger.executingWithoutToken();
            } else {
                request.getHeaders().setBearerAuth(oAuth2AuthorizedClient.getAccessToken().getTokenValue());
            }

            ClientHttpResponse result = execution.execute(request, body);
            /*
             On a 4xx response, mark the used access token as expired so that the next request obtains a new one.
            */
            if (result.getStatusCode().is4xxClientError()) {
                oAuthLogger.requestFailedWith40X(request.getURI(), oAuth2AuthorizedClient);
                // Marking the token expired keeps the refresh token, and a null client or token
                // passed here is ignored by OAuth2AuthorizedClientsImpl. The response is still
                // returned to the caller unchanged.
                oAuth2AuthorizedClients.invalidateAccessToken(oAuth2AuthorizedClient);
            }
            return result;
        });
        return restTemplate;
    }
}
