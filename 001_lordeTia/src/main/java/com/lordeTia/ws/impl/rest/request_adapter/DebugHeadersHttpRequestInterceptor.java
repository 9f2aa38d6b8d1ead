/*
 * Implements a Spring ClientHttpRequestInterceptor that logs the method, the URI and every header
 * value at debug level. It then passes the request on to the rest of the chain with the same body.
 */
package com.lordeTia.ws.impl.rest.request_adapter;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.ws.httpclient.impl.HeaderObfuscation;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;

/**
 * With debug logging on, writes each REST request line and its headers to the task log, with
 * credentials and session cookies masked. The request itself is not changed.
 */
@Component
public class DebugHeadersHttpRequestInterceptor implements ClientHttpRequestInterceptor {

    private final TaskLogger taskLogger;

    /**
     * Created here rather than injected; it decides by header name whether a value is masked
     * before logging.
     */
    private final HeaderObfuscation headerObfuscation = new HeaderObfuscation();

    public DebugHeadersHttpRequestInterceptor(TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // This check guards both loops, so with debug off no header is visited and no masking
        // runs.
        if (taskLogger.isDebugEnabled()) {
            taskLogger.logDebug("REST request: {} {}", request.getMethod(), request.getURI(), getClass());
            // Each value of a multi-valued header is logged as its own entry.
            request.getHeaders().forEach((name, values) -> values.forEach(value ->
                    taskLogger.logDebug("REST request header: {}: {}", name, headerObfuscation.obfuscateIfNecessary(name, value), getClass())));
        }
        // Runs whether or not anything was logged; the response returned is the one produced by
        // the rest of the chain.
        return execution.execute(request, body);
    }
}
