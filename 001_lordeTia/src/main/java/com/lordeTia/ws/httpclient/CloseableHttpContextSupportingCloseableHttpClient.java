/*
 * Client decorator that closes the request's context after each execution when that context is a
 * CloseableHttpContext; any other context passes through untouched.
 */
package com.lordeTia.ws.httpclient;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;

public class CloseableHttpContextSupportingCloseableHttpClient extends CloseableHttpClientAdapter {
    public CloseableHttpContextSupportingCloseableHttpClient(CloseableHttpClient closeableHttpClient) {
        super(closeableHttpClient);
    }

    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        try{
            return super.doExecute(target, request, context);
        }finally {
            if(context instanceof CloseableHttpContext){
                ((CloseableHttpContext)context).close();
            }
        }
    }
}
