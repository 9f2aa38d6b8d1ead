/*
 * Base requestor that sends a GET for the target page under the instance URL, using a new HTTP
 * client and cookie store per call. It derives the answering node id from the cookies the response
 * set. The id is stored in the capture instead of returned, for the discovery loop to read.
 * Subclasses supply the target name and strategy type.
 */
package com.lordeTia.service.synchronization.validation.performance;

import com.lordeTia.util.context.ServiceNowUrlProvider;
import com.lordeTia.ws.captures.Capture;
import com.lordeTia.ws.httpclient.HttpClientBuilderHelper;
import com.lordeTia.ws.httpclient.NodeId;
import com.lordeTia.ws.httpclient.Proxy;
import com.lordeTia.ws.httpclient.node_id_provider.NodeIdProviderStrategy;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class PageNodeDiscoveryRequestor implements NodeDiscoveryRequestor {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ServiceNowUrlProvider serviceNowUrlProvider;

    @Autowired
    @Qualifier("embeddedResponseNodeIdCapture")
    private Capture<NodeId> responseNodeIdCapture;

    @Autowired
    private NodeIdProviderStrategy nodeIdProviderStrategy;

    @Autowired
    private Proxy proxy;

    @Override
    public void sendRequestAndReceiveResponse() {
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;

        try {
            // A new store per request keeps cookies from earlier requests out, so the node id read
            // afterwards comes from this response.
            BasicCookieStore cookieStore = new BasicCookieStore();

            HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
            httpClientBuilder.setDefaultCookieStore(cookieStore);
            HttpClientBuilderHelper.setProxy(proxy, httpClientBuilder, new BasicCredentialsProvider());

            httpClient = httpClientBuilder.build();
            // The URL is the instance URL, a slash, then the target name.
            response = httpClient.execute(new HttpGet(serviceNowUrlProvider.getValue() + "/" + getTargetName()));
            // The provider is looked up on each call, so the current strategy decides how the node
            // id is read.
            NodeId nodeId = nodeIdProviderStrategy.getNodeIdProvider().get(cookieStore);
            responseNodeIdCapture.set(nodeId);

        } catch (Exception e) {
            throw new RuntimeException("Failed to send and receive a request and response.", e);
        } finally {
            // Close failures are only logged, so they never hide the result or the original
            // exception.
            if(httpClient != null) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    logger.info("Failed to close HttpClient.", e);
                }
            }
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    logger.info("Failed to close a response.", e);
                }
            }
        }
    }
}
