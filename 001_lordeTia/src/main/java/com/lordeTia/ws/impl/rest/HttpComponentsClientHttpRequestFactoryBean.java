package com.lordeTia.ws.impl.rest;

import com.lordeTia.ws.httpclient.HttpContextFactory;
import com.lordeTia.ws.httpclient.init.HttpClientProvider;
import com.lordeTia.ws.httpclient.init.HttpClientRuntime;
import com.lordeTia.ws.httpclient.init.HttpContextFactoryProvider;
import com.lordeTia.ws.httpclient.init.spring.HttpComponentsClient4HttpRequestFactory;

import java.net.URI;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * Creates and returns a {@link HttpComponentsClient4HttpRequestFactory} that we use.
 * A Spring Bean, that based on the provided customizations, creates
 * and initializes a {@link HttpComponentsClient4HttpRequestFactory}. This
 * factory is a Spring-like object that exposes an Apache HTTP Client object.
 */
@Component
public class HttpComponentsClientHttpRequestFactoryBean implements FactoryBean<HttpComponentsClient4HttpRequestFactory> {

    /**
     * Provides an interface to an Apache HTTP client instance
     */
    @Autowired
    private HttpClientProvider httpClientProvider;

    /**
     * Returns a default {@link HttpContextFactory} object
     */
    @Autowired
    private HttpContextFactoryProvider httpContextFactoryProvider;

    @Override
    public HttpComponentsClient4HttpRequestFactory getObject() throws Exception {
        // create an Apache client instance
        HttpClientRuntime httpClientRuntime = httpClientProvider.getInstance();
        // The client and the context factory come from the same runtime, so contexts use the
        // credentials provider that belongs to this client.
        CloseableHttpClient httpClient = httpClientRuntime.getHttpClient();

        // create a httpContext factory
        HttpContextFactory httpContextFactory = httpContextFactoryProvider.getInstance(httpClientRuntime.getCredentialsProvider());

        // create and return Spring's look alike
        return new HttpComponentsClient4HttpRequestFactory(httpClient) {
            @Override
            protected HttpContext createHttpContext(HttpMethod httpMethod, URI uri) {
                // A new context is built for each request from its target URI. The HTTP method is
                // not used.
                return httpContextFactory.create(uri);
            }
        };
    }

    /**
     * A new HTTP client for each REST template, so one made again when the ServiceNow log-in changes
     * (RestConfig) gets the new credentials and authentication type.
     */
    @Override
    public boolean isSingleton() {
        return false;
    }

    @Override
    public Class<?> getObjectType() {
        // Lets Spring know the product type without calling getObject().
        return HttpComponentsClient4HttpRequestFactory.class;
    }
}
