/*
 * Builds a fully configured Apache CloseableHttpClient on each getInstance call and returns it
 * with its credentials provider as an HttpClientRuntime. Spring injects the shared connection
 * manager, interceptors, proxy, keep-alive strategy and configuration, and calls setCredentials
 * during injection. getInstance fails until that has run. Every client it returns shares the same
 * connection manager and cookie store. The built client is wrapped twice so that calls also go
 * through context support and response-code capture.
 */
package com.lordeTia.ws.httpclient.init;

import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.captures.HttpResponseCodeCapture;
import com.lordeTia.ws.httpclient.AuthType;
import com.lordeTia.ws.httpclient.CloseableHttpContextSupportingCloseableHttpClient;
import com.lordeTia.ws.httpclient.HttpClientBuilderHelper;
import com.lordeTia.ws.httpclient.HttpResponseCodeCapturingCloseableHttpClient;
import com.lordeTia.ws.httpclient.Proxy;
import com.lordeTia.ws.httpclient.SnowLaxRedirectStrategy;
import com.lordeTia.ws.httpclient.LordeTiaHttpClientConnectionManager;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultServiceUnavailableRetryStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.ws.transport.http.HttpComponentsMessageSender;

/**
 * creates a new instance of http client
 */
@Component
public class HttpClientProviderImpl implements HttpClientProvider {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private static final int DEFAULT_CONNECTION_TIMEOUT_MILLISECONDS = 60 * 1000;
    private static final int DEFAULT_READ_TIMEOUT_MILLISECONDS = 150 * 1000;

    @Autowired
    @Qualifier("embeddedHttpClientConnectionManager")
    private LordeTiaHttpClientConnectionManager connectionManager;
    /**
     * One cookie store per provider instance, set as the default store of every client built here,
     * so cookies persist across clients.
     */
    private final CookieStore cookieStore = new BasicCookieStore();
    /**
     * Stays null until Spring calls setCredentials; getInstance asserts it is set.
     */
    private Credentials credentials = null;
    @Value("${serviceNow.authType:BASIC}")
    private AuthType authType;
    /**
     * AuthScope.ANY makes the basic credentials apply to any host, port and realm.
     */
    private final AuthScope authScope = AuthScope.ANY;

    @Value("${serviceNow.httpMessageSender.connection.timeout}")
    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT_MILLISECONDS;
    @Value("${serviceNow.httpMessageSender.read.timeout}")
    private int readTimeout = DEFAULT_READ_TIMEOUT_MILLISECONDS;

    /**
     * Retries a request up to 3 times, waiting 1000 ms between attempts, when the server answers
     * 503 Service Unavailable.
     */
    private final ServiceUnavailableRetryStrategy serviceUnavailableRetryStrategy = new DefaultServiceUnavailableRetryStrategy(3, 1000);

    @Autowired
    private Proxy proxy;

    @Autowired
    @Qualifier("xTransactionTimeHeaderTrackingHttpResponseInterceptor")
    private HttpResponseInterceptor xTransactionTimeHeaderTrackingHttpResponseInterceptor;

    @Autowired
    @Qualifier("failingRequestLoggingRequestInterceptor")
    private HttpResponseInterceptor failingRequestLoggingRequestInterceptor;

    @Autowired
    private HttpResponseCodeCapture httpResponseCodeCapture;

    @Autowired
    private SyncRunInterruptionChecker interruptionChecker;

    @Autowired
    private ServiceNowConfig serviceNowConfig;

    @Autowired
    private HttpRequestInterceptor authorizationDebugInterceptor;

    @Autowired
    private ConnectionKeepAliveStrategy connectionKeepAliveStrategy;

    @Autowired
    private Environment env;

    @Override
    public HttpClientRuntime getInstance() {
        logger.info("Creating a new instance of HttpClient.");
        // Throws IllegalArgumentException if getInstance runs before setCredentials has been
        // invoked.
        Assert.notNull(credentials, "credentials must not be null");

        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
        requestConfigBuilder.setConnectTimeout(connectionTimeout);
        requestConfigBuilder.setSocketTimeout(readTimeout);
        // Circular redirects are allowed, so a redirect back to an already visited URI does not
        // abort the request; the redirect strategy set below decides what else is followed.
        requestConfigBuilder.setCircularRedirectsAllowed(true);

        SocketConfig.Builder socketConfigBuilder = SocketConfig.custom();
        // The socket-level read timeout matches the request socket timeout, so blocking reads give
        // up after readTimeout milliseconds.
        socketConfigBuilder.setSoTimeout(readTimeout);

        HttpClientBuilder httpClientBuilder = HttpClients.custom();

        httpClientBuilder.addInterceptorFirst(authorizationDebugInterceptor);
        // addInterceptorFirst prepends, so this SOAP header removal, added second, runs before the
        // authorization debug interceptor.
        httpClientBuilder.addInterceptorFirst(new HttpComponentsMessageSender.RemoveSoapHeadersInterceptor());

        // use the same connection manager for all requests
        httpClientBuilder.setConnectionManager(connectionManager);

        httpClientBuilder.setDefaultRequestConfig(requestConfigBuilder.build());
        httpClientBuilder.setDefaultSocketConfig(socketConfigBuilder.build());

        httpClientBuilder.setDefaultCookieStore(cookieStore);
        httpClientBuilder.setRedirectStrategy(new SnowLaxRedirectStrategy(interruptionChecker));

        // addInterceptorLast appends these response interceptors after the built-in ones, and they
        // run in the order added.
        httpClientBuilder.addInterceptorLast(xTransactionTimeHeaderTrackingHttpResponseInterceptor);
        httpClientBuilder.addInterceptorLast(failingRequestLoggingRequestInterceptor);

        httpClientBuilder.setUserAgent(serviceNowConfig.getUserAgentHeader().getValue());

        httpClientBuilder.setKeepAliveStrategy(connectionKeepAliveStrategy);

        if (serviceUnavailableRetryStrategy != null) {
            httpClientBuilder.setServiceUnavailableRetryStrategy(serviceUnavailableRetryStrategy);
        }

        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // Only BASIC auth registers the username and password; any other auth type leaves them out
        // of the provider.
        if (authType == AuthType.BASIC) {
            credentialsProvider.setCredentials(authScope, credentials);
        }

        // The helper gets the same provider the client will use, so any proxy credentials it
        // registers are visible to the client and to callers of the returned runtime.
        HttpClientBuilderHelper.setProxy(proxy, httpClientBuilder, credentialsProvider);

        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);

        CloseableHttpClient closeableHttpClient = httpClientBuilder.build();

        // The response-code capturing wrapper is applied last and is therefore outermost: it
        // receives each call first and delegates through the context-supporting wrapper to the
        // built client.
        closeableHttpClient = new CloseableHttpContextSupportingCloseableHttpClient(closeableHttpClient);
        closeableHttpClient = new HttpResponseCodeCapturingCloseableHttpClient(closeableHttpClient, httpResponseCodeCapture);

        logger.info("Created a new instance of HttpClient.");

        // The credentials provider is returned alongside the client, so a caller can pass it to
        // HttpContextFactoryProvider.getInstance to build matching contexts.
        return new HttpClientRuntime(closeableHttpClient, credentialsProvider);
    }

    /**
     * Spring calls this during injection with the username property, defaulting to empty; the
     * password is read from the injected Environment, defaulting to empty, so env must already be
     * injected.
     */
    @Autowired
    public void setCredentials(@Value("${serviceNow.username:}") String username) {
        this.credentials = new UsernamePasswordCredentials(username, env.getProperty("serviceNow.password", ""));
    }
}
