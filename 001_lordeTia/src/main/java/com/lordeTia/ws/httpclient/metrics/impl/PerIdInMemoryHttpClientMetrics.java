/*
 * Keeps separate in-memory HTTP client metrics per id through a PerIdMetricsHolder built from the
 * MirrorJobDataHolder, and forwards every addition and read to the instance that holder currently
 * returns. init registers a factory that builds a new InMemoryHttpClientMetrics, and clean asks
 * the holder to clean up.
 */
package com.lordeTia.ws.httpclient.metrics.impl;

import com.lordeTia.metrics.PerIdMetricsHolder;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.DateTimeProvider;
import com.lordeTia.ws.httpclient.metrics.HttpClientMetrics;
import com.lordeTia.ws.httpclient.metrics.HttpMetrics;
import com.lordeTia.ws.httpclient.metrics.PerIdHttpClientMetrics;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * In memory http client metrics per id.
 *
 */
@Component("embeddedPerIdHttpClientMetrics")
public class PerIdInMemoryHttpClientMetrics implements PerIdHttpClientMetrics {

    private final PerIdMetricsHolder<HttpClientMetrics> perIdMetricsHolder;

    private static final HttpClientMetrics NOOP_HTTP_CLIENT_METRICS = new NoopHttpClientMetrics();

    @Autowired
    private DateTimeProvider dateTimeProvider;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Autowired
    public PerIdInMemoryHttpClientMetrics(MirrorJobDataHolder mirrorJobDataHolder) {
        // The holder also receives a shared no-op metrics instance, built once for the class.
        this.perIdMetricsHolder = new PerIdMetricsHolder<>(mirrorJobDataHolder, NOOP_HTTP_CLIENT_METRICS);
    }

    @Override
    public synchronized void add(String objectName, Long durationMillis, Long serverDurationMillis, Integer recordCount, String group) {
        perIdMetricsHolder.get().add(objectName, durationMillis, serverDurationMillis, recordCount, group);
    }

    @Override
    public synchronized void addError(String group) {
        perIdMetricsHolder.get().addError(group);
    }

    @Override
    public synchronized HttpMetrics getAllMetrics() {
        return perIdMetricsHolder.get().getAllMetrics();
    }

    @Override
    public void init() {
        // The lambda reads the field-injected provider and properties when it runs, and fields are
        // injected after the constructor, so init has to be called once injection is done.
        perIdMetricsHolder.init(() -> new InMemoryHttpClientMetrics(dateTimeProvider, propertiesAccessor));
    }

    @Override
    public void clean() {
        perIdMetricsHolder.cleanup();
    }
}
