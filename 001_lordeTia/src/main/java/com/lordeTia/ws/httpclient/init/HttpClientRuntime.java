/*
 * Mutable holder that pairs a CloseableHttpClient with the CredentialsProvider it was configured
 * with, as returned by HttpClientProviderImpl.getInstance.
 */
package com.lordeTia.ws.httpclient.init;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;

public class HttpClientRuntime {

    private CloseableHttpClient httpClient;
    private CredentialsProvider credentialsProvider;

    /**
     * Leaves both fields null until the setters are called.
     */
    public HttpClientRuntime() {
    }

    public HttpClientRuntime(CloseableHttpClient httpClient, CredentialsProvider credentialsProvider) {
        this.httpClient = httpClient;
        this.credentialsProvider = credentialsProvider;
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }
}
