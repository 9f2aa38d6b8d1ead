/*
 * Wraps another CloseableHttpClient and forwards request execution, closing and the two deprecated
 * getters to it. Until a subclass overrides doExecute, the adapter answers exactly as the wrapped
 * client would.
 */
package com.lordeTia.ws.httpclient;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * A CloseableHttpClient that hands every call to the wrapped client. Subclasses override doExecute
 * to add behaviour around the call.
 */
public class CloseableHttpClientAdapter extends CloseableHttpClient {

    private final CloseableHttpClient closeableHttpClient;

    public CloseableHttpClientAdapter(CloseableHttpClient closeableHttpClient) {
        this.closeableHttpClient = closeableHttpClient;
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        // Calls the wrapped client's public execute, so the wrapped client applies its own request
        // handling. A subclass can add steps before or after this call.
        return closeableHttpClient.execute(target, request, context);
    }

    @Override
    public void close() throws IOException {
        // Closing the adapter also closes the wrapped client, so the adapter controls the wrapped
        // client's lifetime.
        closeableHttpClient.close();
    }

    @SuppressWarnings("deprecation")
    @Override
    public HttpParams getParams() {
        return closeableHttpClient.getParams();
    }

    @SuppressWarnings("deprecation")
    @Override
    public ClientConnectionManager getConnectionManager() {
        return closeableHttpClient.getConnectionManager();
    }
}
