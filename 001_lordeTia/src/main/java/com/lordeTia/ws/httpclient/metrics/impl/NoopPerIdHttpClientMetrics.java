/*
 * A per-id metrics implementation where init, clean and both additions do nothing, and
 * getAllMetrics returns a new empty list whose start time is the current time.
 */
package com.lordeTia.ws.httpclient.metrics.impl;

import com.lordeTia.ws.httpclient.metrics.HttpMetrics;
import com.lordeTia.ws.httpclient.metrics.PerIdHttpClientMetrics;

import java.time.LocalDateTime;

/**
 * Noop per id metrics.
 *
 */
public class NoopPerIdHttpClientMetrics implements PerIdHttpClientMetrics {

    @Override
    public void init() {
    }

    @Override
    public void clean() {
    }

    @Override
    public HttpMetrics getAllMetrics() {
        return new HttpMetrics(0, LocalDateTime.now());
    }

    @Override
    public void add(String objectName, Long durationMillis, Long serverDurationMillis, Integer recordCount, String group) {
    }

    @Override
    public void addError(String group) {
    }
}
