/*
 * Implements both the Apache HttpClient request and response interceptor interfaces with methods
 * that do nothing, so it can fill either interceptor slot without affecting requests or responses.
 */
package com.lordeTia.ws.httpclient.metrics.impl;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Noop http request and response interceptor.
 *
 */
public class NoopHttpRequestAndResponseInterceptor implements HttpResponseInterceptor, HttpRequestInterceptor {
    @Override
    public void process(HttpRequest request, HttpContext context) {
    }

    @Override
    public void process(HttpResponse response, HttpContext context) {
    }
}
