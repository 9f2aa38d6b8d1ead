/*
 * Spring bean holding the HTTP request and response logging switches, read from properties. By
 * default logging is off, response bodies are off, only errors are logged and the minimum level is
 * DEBUG. Spring builds the bean with the no-argument constructor and then injects the values. The
 * four-argument constructor sets all values directly without reading any property.
 */
package com.lordeTia.ws_impl;

import com.lordeTia.domain.synchronization.options.LogLevel;
import com.lordeTia.ws.httpclient.impl.HttpCommunicationLoggerConfig;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HttpCommunicationLoggerConfigImpl implements HttpCommunicationLoggerConfig {

    @Value("${lordeTia.logger.http.logHttpRequestAndResponse:false}")
    private boolean enabled;

    @Value("${lordeTia.logger.http.logHttpResponseBody:false}")
    private boolean logResponseBody;

    @Value("${lordeTia.logger.http.logOnlyErrors:true}")
    private boolean logOnlyErrors;

    /**
     * This field is filled through the setter below, so the property text can be converted to the
     * enum.
     */
    private LogLevel minLogLevel;

    public HttpCommunicationLoggerConfigImpl() {
    }

    public HttpCommunicationLoggerConfigImpl(boolean enabled, boolean logOnlyErrors, boolean logResponseBody, LogLevel minLogLevel) {
        this.enabled = enabled;
        this.logOnlyErrors = logOnlyErrors;
        this.logResponseBody = logResponseBody;
        this.minLogLevel = minLogLevel;
    }

    @Override
    public boolean enabled() {
        return enabled;
    }

    @Override
    public boolean logResponseBody() {
        return logResponseBody;
    }

    @Override
    public boolean logOnlyErrors() {
        return logOnlyErrors;
    }

    @Override
    public LogLevel minLogLevel() {
        return minLogLevel;
    }

    @Value("${lordeTia.logger.http.minLogLevel:DEBUG}")
    public void setMinLogLevel(String minLogLevel) {
        // Enum valueOf is case-sensitive, so "debug" instead of "DEBUG" throws
        // IllegalArgumentException while the bean is being configured.
        this.minLogLevel = LogLevel.valueOf(minLogLevel);
    }
}
