/*
 * Assembles the RestTemplate for ServiceNow calls and, for OAuth2, the client registration,
 * authorized-client store and token-fetching objects behind it. The restTemplate bean takes the
 * registration repository, authorized-client service and authorized-clients wrapper as Optionals
 * and unwraps them only when authType is OAUTH2; for any other auth type it uses a plain
 * RestTemplate. For OAUTH2, a second RestTemplate with an extra token-response converter fetches
 * the tokens, and BeanCreatorUtils wires token clients, providers and an authorized-client manager
 * into the returned template. Both templates share one request factory, the same converters and
 * the debug-header interceptor.
 */
package com.lordeTia.ws.impl.rest;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.ws.OAuth2Flow;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.ServiceNowOAuth2Config;
import com.lordeTia.ws.httpclient.AuthType;
import com.lordeTia.ws.httpclient.init.spring.HttpComponentsClient4HttpRequestFactory;
import com.lordeTia.ws.impl.rest.oauth.BeanCreatorUtils;
import com.lordeTia.ws.impl.rest.oauth.OAuth2AuthorizedClients;
import com.lordeTia.ws.impl.rest.oauth.OAuth2AuthorizedClientsImpl;
import com.lordeTia.ws.impl.rest.oauth.OAuth2AuthorizedClientsNoop;
import com.lordeTia.ws.impl.rest.oauth.OAuth2PrincipalProvider;
import com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.PasswordOAuth2AuthorizedClientProvider;
import com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint.AuthorizationGrantTypeLegacy;
import com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint.DefaultPasswordTokenResponseClient;
import com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint.DefaultRefreshTokenTokenResponseClient;
import com.lordeTia.ws.impl.rest.oauth.legacy.oauth.client.endpoint.OAuth2ParameterNamesLegacy;
import com.lordeTia.ws.impl.rest.request_adapter.DebugHeadersHttpRequestInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.JacksonJsonHttpMessageConverter;
import org.springframework.security.oauth2.client.AuthorizedClientServiceOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.DelegatingOAuth2AuthorizedClientProvider;
import org.springframework.security.oauth2.client.InMemoryOAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.OAuth2AuthorizeRequest;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientProvider;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientProviderBuilder;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.RefreshTokenOAuth2AuthorizedClientProvider;
import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2ClientCredentialsGrantRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.http.converter.OAuth2AccessTokenResponseHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import tools.jackson.databind.json.JsonMapper;

/**
 * Builds the RestTemplate used for ServiceNow calls. When serviceNow.authType is OAUTH2, it also
 * builds the OAuth2 client beans that obtain and store its tokens. The beans read the ServiceNow log-in when made and are
 * made again when it changes (factoryMethodBeansProperties of the placeholder configurer in lordeTia-root.xml).
 */
@Configuration(proxyBeanMethods = false)
public class RestConfig {

    /**
     * Handed to each LoggingHttpMessageConverter built in createMessageConverters.
     */
    @Autowired
    private PropertiesAccessor propertiesAccessor;

    /**
     * Supplies the user name and password that the password flow sends as authorize-request
     * attributes.
     */
    @Autowired
    private ServiceNowConfig serviceNowConfig;

    /**
     * Selects the flow branch in clientRegistration and getOAuth2RestTemplate, and supplies client
     * id, secret, token URI, scopes, authentication methods and audience.
     */
    @Autowired
    private ServiceNowOAuth2Config serviceNowOAuth2Config;

    /**
     * Supplies the principal for both authorize requests and for OAuth2AuthorizedClientsImpl, so
     * stored tokens are kept under that principal.
     */
    @Autowired
    private OAuth2PrincipalProvider oAuth2PrincipalProvider;

    /**
     * Added to both the main template and the token template, so token requests pass through it
     * too.
     */
    @Autowired
    private DebugHeadersHttpRequestInterceptor debugHeadersHttpRequestInterceptor;

    /**
     * Passed to BeanCreatorUtils.createRestTemplate; the converter bean takes its own TaskLogger
     * parameter instead of this field.
     */
    @Autowired
    private TaskLogger taskLogger;

    /**
     * Registered as restTemplateTarget and excluded from autowiring by type, so it is reached only
     * by name; being lazy, it is built on first lookup. The three Optionals are unwrapped only in
     * the OAUTH2 branch; the matching beans below are declared for every auth type.
     */
    @Bean(name = "restTemplateTarget", autowireCandidate = false)
    @Lazy
    public RestTemplate restTemplate(@Value("${serviceNow.authType:BASIC}") AuthType authType,
                                     HttpComponentsClient4HttpRequestFactory requestFactory,
                                     List<HttpMessageConverter<?>> restTemplateMessageConverters,
                                     Optional<ClientRegistrationRepository> clientRegistrationRepository,
                                     Optional<OAuth2AuthorizedClientService> authorizedClientService,
                                     Optional<OAuth2AuthorizedClients> oAuth2AuthorizedClients) {
        final RestTemplate restTemplate;
        if (authType == AuthType.OAUTH2)
            restTemplate = getOAuth2RestTemplate(requestFactory, restTemplateMessageConverters,
                    clientRegistrationRepository.get(), authorizedClientService.get(), oAuth2AuthorizedClients.get());
        else
            restTemplate = new RestTemplate();

        // setMessageConverters replaces the template's converter list, so both branches end with
        // the same shared converters; the debug interceptor is appended after any interceptors the
        // OAuth2 template already holds.
        restTemplate.setMessageConverters(restTemplateMessageConverters);
        restTemplate.setRequestFactory(requestFactory);
        restTemplate.getInterceptors().add(debugHeadersHttpRequestInterceptor);
        return restTemplate;
    }

    /**
     * Create In Memory Authorized Clients
     */
    @Bean
    public OAuth2AuthorizedClientService authorizedClientService(ClientRegistrationRepository clientRegistrationRepository) {
        // Tokens are held only in this process's memory, keyed by registration id and principal
        // name, so they are gone after a restart or when this bean is built again.
        return new InMemoryOAuth2AuthorizedClientService(clientRegistrationRepository);
    }

    /**
     * One registration id is used by every registration built here and by both authorize requests,
     * so repository and client-service lookups match.
     */
    public static final String CLIENT_REGISTRATION_ID = "ServiceNow";

    /**
     * For a non-OAUTH2 auth type it builds a client-credentials registration with client id noop
     * and the configured token URI, so the repository and client-service beans can still be
     * created; for OAUTH2 it builds a password or client-credentials registration from the OAuth2
     * config, and any other flow yields null.
     */
    private ClientRegistration clientRegistration(AuthType authType) {
        if (authType != AuthType.OAUTH2) {
            return ClientRegistration
                    .withRegistrationId(RestConfig.CLIENT_REGISTRATION_ID)
                    .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
                    .clientId("noop")
                    .tokenUri(serviceNowOAuth2Config.getAccessTokenUrl())
                    .build();
        } else
            if (serviceNowOAuth2Config.getFlow() == OAuth2Flow.RESOURCE_OWNER_PASSWORD_CREDENTIALS) {
                // Uses the legacy PASSWORD grant type; the remaining client fields are the same as
                // in the client-credentials registration below.
                return ClientRegistration
                        .withRegistrationId(RestConfig.CLIENT_REGISTRATION_ID)
                        .authorizationGrantType(AuthorizationGrantTypeLegacy.PASSWORD)
                        .clientId(serviceNowOAuth2Config.getClientId())
                        .clientSecret(serviceNowOAuth2Config.getClientSecret())
                        .tokenUri(serviceNowOAuth2Config.getAccessTokenUrl())
                        .scope(serviceNowOAuth2Config.getScopes())
                        .userInfoAuthenticationMethod(serviceNowOAuth2Config.userInfoAuthorizationMethod())
                        .clientAuthenticationMethod(serviceNowOAuth2Config.clientAuthMethod())
                        .build();
        } else
            if (serviceNowOAuth2Config.getFlow() == OAuth2Flow.CLIENT_CREDENTIALS) {
                return ClientRegistration
                        .withRegistrationId(RestConfig.CLIENT_REGISTRATION_ID)
                        .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
                        .clientId(serviceNowOAuth2Config.getClientId())
                        .clientSecret(serviceNowOAuth2Config.getClientSecret())
                        .tokenUri(serviceNowOAuth2Config.getAccessTokenUrl())
                        .scope(serviceNowOAuth2Config.getScopes())
                        .userInfoAuthenticationMethod(serviceNowOAuth2Config.userInfoAuthorizationMethod())
                        .clientAuthenticationMethod(serviceNowOAuth2Config.clientAuthMethod())
                        .build();
        }
        // Reached only for OAUTH2 with a flow that is neither password nor client credentials.
        return null;
    }

    @Bean
    public ClientRegistrationRepository clientRegistrationRepository(@Value("${serviceNow.authType:BASIC}") AuthType authType) {
        final ClientRegistration clientRegistration = clientRegistration(authType);
        // A null registration becomes a lambda repository that answers null for every id, so the
        // in-memory repository is only ever given a real registration.
        return clientRegistration == null
                ? registrationId -> null
                : new InMemoryClientRegistrationRepository(clientRegistration);
    }

    @Bean
    public OAuth2AuthorizedClients oAuth2AuthorizedClients(@Value("${serviceNow.authType:BASIC}") AuthType authType,
                                                           OAuth2AuthorizedClientService oAuth2AuthorizedClientService) {
        // OAUTH2 gets an implementation backed by the shared client service and principal
        // provider; any other auth type gets the no-op variant, so the bean exists for
        // restTemplate's Optional either way.
        if (authType == AuthType.OAUTH2)
            return new OAuth2AuthorizedClientsImpl(oAuth2AuthorizedClientService, oAuth2PrincipalProvider);
        else
            return new OAuth2AuthorizedClientsNoop();
    }

    /**
     * The token template is built first because every token response client in both branches sends
     * its requests through it; the flow then picks the branch, and a flow other than the two known
     * ones ends in LordeTiaException.
     */
    private RestTemplate getOAuth2RestTemplate(HttpComponentsClient4HttpRequestFactory requestFactory,
                                               List<HttpMessageConverter<?>> restTemplateMessageConverters,
                                               ClientRegistrationRepository clientRegistrationRepository,
                                               OAuth2AuthorizedClientService authorizedClientService,
                                               OAuth2AuthorizedClients oAuth2AuthorizedClients) {

        final RestTemplate restTemplateAuth = restTemplateForOauth2Tokens(requestFactory, restTemplateMessageConverters);

        final RestTemplate restTemplate;

        if (serviceNowOAuth2Config.getFlow() == OAuth2Flow.RESOURCE_OWNER_PASSWORD_CREDENTIALS) {
            final DefaultPasswordTokenResponseClient defaultPasswordTokenResponseClient = BeanCreatorUtils.createDefaultPasswordTokenResponseClient(restTemplateAuth, serviceNowOAuth2Config);
            final PasswordOAuth2AuthorizedClientProvider passwordOAuth2AuthorizedClientProvider = BeanCreatorUtils.createPasswordOAuth2AuthorizedClientProvider(defaultPasswordTokenResponseClient, serviceNowOAuth2Config);
            final DefaultRefreshTokenTokenResponseClient defaultRefreshTokenTokenResponseClient = BeanCreatorUtils.createDefaultRefreshTokenTokenResponseClient(restTemplateAuth);
            final RefreshTokenOAuth2AuthorizedClientProvider refreshTokenOAuth2AuthorizedClientProvider = BeanCreatorUtils.createRefreshTokenOAuth2AuthorizedClientProvider(defaultRefreshTokenTokenResponseClient, serviceNowOAuth2Config);
            // The refresh provider comes first, and the delegating provider returns the first
            // non-null result, so a stored client with a usable refresh token is renewed by
            // refresh before the password grant is tried.
            final OAuth2AuthorizedClientProvider oAuth2AuthorizedClientProvider = new DelegatingOAuth2AuthorizedClientProvider(refreshTokenOAuth2AuthorizedClientProvider, passwordOAuth2AuthorizedClientProvider);
            final AuthorizedClientServiceOAuth2AuthorizedClientManager authorizedClientManager = BeanCreatorUtils.createOAuth2AuthorizedClientManager(clientRegistrationRepository, authorizedClientService, oAuth2AuthorizedClientProvider);
            // User name and password go in as request attributes under the legacy attribute names,
            // where the password provider reads them; they are read once, when this bean is built.
            final OAuth2AuthorizeRequest oAuth2AuthorizeRequest = OAuth2AuthorizeRequest
                    .withClientRegistrationId(CLIENT_REGISTRATION_ID)
                    .principal(oAuth2PrincipalProvider.getPrincipal())
                    .attribute(OAuth2ParameterNamesLegacy.USERNAME_ATTRIBUTE_NAME, serviceNowConfig.getUserName())
                    .attribute(OAuth2ParameterNamesLegacy.PASSWORD_ATTRIBUTE_NAME, serviceNowConfig.getPassword())
                    .build();
            restTemplate = BeanCreatorUtils.createRestTemplate(authorizedClientManager, oAuth2AuthorizeRequest, oAuth2AuthorizedClients, authorizedClientService, taskLogger, serviceNowOAuth2Config);
        } else if (serviceNowOAuth2Config.getFlow() == OAuth2Flow.CLIENT_CREDENTIALS) {
            // The audience from the OAuth2 config is given to the token client in addition to the
            // registration's fields.
            OAuth2AccessTokenResponseClient<OAuth2ClientCredentialsGrantRequest> clientCredentialsTokenResponseClient =
                    BeanCreatorUtils.createClientCredentialsTokenResponseClient(restTemplateAuth, serviceNowOAuth2Config.getAudience());
            // Only a client-credentials provider is built, so this flow has no refresh step; an
            // expired token is fetched again through the same grant.
            OAuth2AuthorizedClientProvider authorizedClientProvider = OAuth2AuthorizedClientProviderBuilder.builder()
                    .clientCredentials(clientCredentialsGrantBuilder ->
                            clientCredentialsGrantBuilder.accessTokenResponseClient(clientCredentialsTokenResponseClient)
                    )
                    .build();
            final AuthorizedClientServiceOAuth2AuthorizedClientManager authorizedClientManager =
                    BeanCreatorUtils.createOAuth2AuthorizedClientManager(clientRegistrationRepository, authorizedClientService, authorizedClientProvider);
            // No attributes are set, since the client-credentials grant sends no user log-in.
            final OAuth2AuthorizeRequest oAuth2AuthorizeRequest = OAuth2AuthorizeRequest
                    .withClientRegistrationId(CLIENT_REGISTRATION_ID)
                    .principal(oAuth2PrincipalProvider.getPrincipal())
                    .build();
            restTemplate = BeanCreatorUtils.createRestTemplate(authorizedClientManager, oAuth2AuthorizeRequest, oAuth2AuthorizedClients, authorizedClientService, taskLogger, serviceNowOAuth2Config);
        } else {
            throw new LordeTiaException("Unknown OAuth2 flow: " + serviceNowOAuth2Config.getFlow());
        }

        return restTemplate;
    }

    /**
     * One converter list, set directly on the main template and copied into the token template.
     */
    @Bean
    public List<HttpMessageConverter<?>> restTemplateMessageConverters(JsonMapper jsonMapper, TaskLogger taskLogger) {
        return createMessageConverters(jsonMapper, taskLogger);
    }

    /**
     * Copies the shared list with OAuth2AccessTokenResponseHttpMessageConverter at index 0, sized
     * for exactly one extra entry: the two shared converters give a list of three. Placing it
     * first lets it read token responses before the logging JSON converter is tried, and copying
     * leaves the shared list, which List.of makes immutable, unchanged.
     */
    private RestTemplate restTemplateForOauth2Tokens(HttpComponentsClient4HttpRequestFactory requestFactory,
                                                     List<HttpMessageConverter<?>> restTemplateMessageConverters) {

        final List<HttpMessageConverter<?>> messageConverters = new ArrayList<>(restTemplateMessageConverters.size() + 1);
        messageConverters.add(new OAuth2AccessTokenResponseHttpMessageConverter());
        messageConverters.addAll(restTemplateMessageConverters);

        RestTemplate restTemplateAuth = new RestTemplate();
        restTemplateAuth.setMessageConverters(messageConverters);
        restTemplateAuth.setRequestFactory(requestFactory);
        restTemplateAuth.getInterceptors().add(debugHeadersHttpRequestInterceptor);
        return restTemplateAuth;
    }

    private List<HttpMessageConverter<?>> createMessageConverters(JsonMapper jsonMapper, TaskLogger taskLogger) {
        // Both converters are wrapped in LoggingHttpMessageConverter; the raw casts fit the typed
        // Jackson and form converters to the wrapper's constructor. JSON is listed first, so it is
        // tried before form encoding on each read and write.
        return List.of(
                new LoggingHttpMessageConverter((HttpMessageConverter) new JacksonJsonHttpMessageConverter(jsonMapper), propertiesAccessor, taskLogger),
                new LoggingHttpMessageConverter((HttpMessageConverter) new FormHttpMessageConverter(), propertiesAccessor, taskLogger)
        );
    }


}
