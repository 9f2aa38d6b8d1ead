/*
 * Copies the server-reported processing time from each HTTP response's X-TRANSACTION-TIME-MS
 * header into the shared ServerTimeCapture.
 */
package com.lordeTia.ws.httpclient.metrics;

import com.lordeTia.ws.captures.ServerTimeCapture;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Http response interceptor for catching X-TRANSACTION-TIME-MS header value.
 *
 */
@Component("xTransactionTimeHeaderTrackingHttpResponseInterceptor")
public class XTransactionTimeHeaderTrackingHttpResponseInterceptor implements HttpResponseInterceptor {

    public static final String HEADER_NAME = "X-TRANSACTION-TIME-MS";

    @Autowired
    private ServerTimeCapture serverTimeCapture;

    @Override
    public void process(final HttpResponse response, final HttpContext context) {
        // Only the first header with this name is read; if it is missing or has no value, nothing
        // is stored.
        final Header header = response.getFirstHeader(HEADER_NAME);
        if (header != null && header.getValue() != null) {
            // A value that is not a decimal long makes Long.valueOf throw NumberFormatException
            // out of process.
            serverTimeCapture.set(Long.valueOf(header.getValue()));
        }
    }
}
