/*
 * Wraps an Apache HttpClient 4 response, reading status code and reason phrase straight from its
 * status line. Headers are copied into a Spring HttpHeaders on first use and then reused. Both
 * close paths end in closeResponse, which closes the Apache response only when it implements
 * Closeable.
 */
package com.lordeTia.ws.httpclient.init.spring;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.client.ClientHttpResponse;

/**
 * A ClientHttpResponse over an Apache HttpClient 4 response. close() reads the rest of the body so
 * the connection can be reused; closeForcefully() aborts the request and drops the connection
 * instead, for a stream that was left half read.
 */
public class HttpComponentsClient4HttpResponse implements ClientHttpResponse {

    /**
     * Kept only so that closeForcefully can abort the exchange.
     */
    private final HttpUriRequest httpRequest;

    private final HttpResponse httpResponse;

    /**
     * Null until getHeaders first runs; the copy is reused after that.
     */
    private HttpHeaders headers;

    HttpComponentsClient4HttpResponse(HttpUriRequest httpRequest, HttpResponse httpResponse) {
        this.httpRequest = httpRequest;
        this.httpResponse = httpResponse;
    }

    @Override
    public HttpStatusCode getStatusCode() {
        return HttpStatusCode.valueOf(httpResponse.getStatusLine().getStatusCode());
    }

    @Override
    public String getStatusText() {
        return httpResponse.getStatusLine().getReasonPhrase();
    }

    @Override
    public HttpHeaders getHeaders() {
        if (headers == null) {
            headers = new HttpHeaders();
            for (Header header : httpResponse.getAllHeaders()) {
                // Uses add rather than set, so a repeated header name such as Set-Cookie keeps
                // every value in order.
                headers.add(header.getName(), header.getValue());
            }
        }
        return headers;
    }

    @Override
    public InputStream getBody() throws IOException {
        HttpEntity entity = httpResponse.getEntity();
        // A response without an entity yields an empty stream rather than null, so callers can
        // always read the body.
        return entity != null ? entity.getContent() : InputStream.nullInputStream();
    }

    @Override
    public void close() {
        try {
            try {
                // EntityUtils.consume does nothing for a null entity. The finally block closes the
                // response even when draining the body throws.
                EntityUtils.consume(httpResponse.getEntity());
            } finally {
                closeResponse();
            }
        } catch (IOException ex) {
            // ignore, the connection is released either way
        }
    }

    /**
     * Aborting first drops the connection, so unread body bytes are never drained. Unlike close,
     * any IOException reaches the caller.
     */
    public void closeForcefully() throws IOException {
        httpRequest.abort();
        closeResponse();
    }

    private void closeResponse() throws IOException {
        // A plain HttpResponse that is not Closeable is left as it is.
        if (httpResponse instanceof Closeable closeable) {
            closeable.close();
        }
    }
}
