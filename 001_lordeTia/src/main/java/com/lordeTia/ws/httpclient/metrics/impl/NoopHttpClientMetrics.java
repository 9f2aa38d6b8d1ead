/*
 * Discards all additions and reports an empty metrics list, for use where recording is not wanted.
 */
package com.lordeTia.ws.httpclient.metrics.impl;

import com.lordeTia.ws.httpclient.metrics.HttpClientMetrics;
import com.lordeTia.ws.httpclient.metrics.HttpMetrics;

import java.time.LocalDateTime;

/**
 * Noop http client metrics.
 *
 */
public class NoopHttpClientMetrics implements HttpClientMetrics {

    @Override
    public void add(String objectName, Long durationMillis, Long serverDurationMillis, Integer recordCount, String group) {
    }

    @Override
    public void addError(String group) {
    }

    @Override
    public HttpMetrics getAllMetrics() {
        // A fresh empty list is returned each time, with its gathering start set to the current
        // time.
        return new HttpMetrics(0, LocalDateTime.now());
    }
}
