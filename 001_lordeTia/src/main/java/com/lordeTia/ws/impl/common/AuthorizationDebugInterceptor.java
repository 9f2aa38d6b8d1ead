/*
 * Logs, when enabled, each outgoing HTTP request that carries an Authorization header: its method
 * and URI, the scheme (basic or bearer) and whether anything follows the scheme, but never the
 * credential itself. It runs as an Apache HttpClient request interceptor, only reads headers and
 * leaves the request unchanged.
 */
package com.lordeTia.ws.impl.common;

import com.lordeTia.service.logging.TaskLogger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Simply checks whether Authorization header is properly set.
 */
@Component
public class AuthorizationDebugInterceptor implements HttpRequestInterceptor {

    /**
     * Lower-case scheme prefixes are compared against the lower-cased header value, so 'Bearer'
     * and 'BEARER' match too.
     */
    private static final String TYPE_BASIC = "basic";
    private static final String TYPE_BEARER = "bearer";

    @Autowired
    private TaskLogger taskLogger;

    /**
     * Off by default; when false, process returns at once and logs nothing.
     */
    @Value("${serviceNow.httpMessageSender.debugAuthorization:false}")
    private boolean enabled;

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        if (!enabled) return;

        try {
            HeaderIterator headerIterator = request.headerIterator();

            while (headerIterator.hasNext()) {
                Header header = headerIterator.nextHeader();

                if ("Authorization".equalsIgnoreCase(header.getName())) {
                    // Lower-cased only for the prefix checks; this value is never written to the
                    // log.
                    String value = header.getValue().toLowerCase();

                    taskLogger.log(request.getRequestLine().getMethod() + " " + request.getRequestLine().getUri(),
                            getClass());

                    // The check subtracts the prefix plus one space: 'bearer abc' has 10 chars, 10
                    // - 7 = 3, so 'with value'; a bare 'bearer' gives 6 - 7 = -1, so 'empty'.
                    if (value.startsWith(TYPE_BEARER)) {
                        taskLogger.log("Authorization: " + TYPE_BEARER + " "
                                + (value.length() - (TYPE_BEARER + " ").length() >= 1
                                ? "with value"
                                : "empty"), getClass());
                    }

                    if (value.startsWith(TYPE_BASIC)) {
                        taskLogger.log("Authorization: " + TYPE_BASIC + " "
                                + (value.length() - (TYPE_BASIC + " ").length() >= 1
                                ? "with value"
                                : "empty"), getClass());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading headers is logged at trace level and swallowed, so the
            // request still goes out.
            taskLogger.logTrace("Failed to capture Authorization header.", getClass());
            taskLogger.logStackTrace(e);
        }
    }
}
