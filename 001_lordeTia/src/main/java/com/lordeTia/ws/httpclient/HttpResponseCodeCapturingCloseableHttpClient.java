/*
 * Client decorator that records each response's HTTP status code into an HttpResponseCodeCapture
 * and logs it, at debug level for codes other than 200 and at trace level for 200. The capture is
 * written in a finally block, so a request that throws before a response exists records null.
 */
package com.lordeTia.ws.httpclient;

import com.lordeTia.ws.captures.HttpResponseCodeCapture;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseCodeCapturingCloseableHttpClient extends CloseableHttpClientAdapter {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final HttpResponseCodeCapture httpResponseCodeCapture;

    public HttpResponseCodeCapturingCloseableHttpClient(CloseableHttpClient closeableHttpClient, HttpResponseCodeCapture httpResponseCodeCapture) {
        super(closeableHttpClient);
        this.httpResponseCodeCapture = httpResponseCodeCapture;
    }

    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        CloseableHttpResponse response = null;
        try{
            response = super.doExecute(target, request, context);

            int responseCode = getResponseCode(response);

            if(responseCode != HttpStatus.SC_OK){
                logger.debug("HTTP Response code: {}, uri: {}", responseCode, getUri(target));
            } else {
                logger.trace("HTTP Response code: {}, uri: {}", responseCode, getUri(target));
            }

        }finally {
            // A failure while capturing is only logged, so it never hides the returned response or
            // the exception already in flight.
            try{
                httpResponseCodeCapture.set(getResponseCode(response));
            }catch (Exception e){
                logger.warn("Failed to capture HTTP Response code.", e);
            }
        }
        return response;
    }

    /**
     * Returns null when there is no response or no status line, so the capture can tell a missing
     * code from a real status.
     */
    private Integer getResponseCode(CloseableHttpResponse response){
        if(response == null || response.getStatusLine() == null){
            return null;
        }
        return response.getStatusLine().getStatusCode();
    }

    private String getUri(HttpHost httpHost){
        // A null host logs as an empty string.
        if(httpHost == null){
            return "";
        }
        return httpHost.toURI();
    }
}
