/*
 * Fans each metrics call out to every HttpClientMetricsAdder in the injected list, so one call
 * site feeds several metric stores.
 */
package com.lordeTia.ws.httpclient.metrics.impl;

import com.lordeTia.ws.httpclient.metrics.HttpClientMetricsAdder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Delegating http client metrics adder.
 *
 */
@Component("embeddedDelegatingHttpClientMetricsAdder")
public class DelegatingHttpClientMetricsAdder implements HttpClientMetricsAdder {

    private final List<HttpClientMetricsAdder> httpClientMetricsAdders;

    @Autowired
    public DelegatingHttpClientMetricsAdder(List<HttpClientMetricsAdder> httpClientMetricsAdders) {
        this.httpClientMetricsAdders = httpClientMetricsAdders;
    }

    @Override
    public void add(String objectName, Long durationMillis, Long serverDurationMillis, Integer recordCount, String group) {
        // Adders are called in list order with the same arguments; an exception from one stops the
        // later ones from being called.
        httpClientMetricsAdders.forEach(it -> it.add(objectName, durationMillis, serverDurationMillis, recordCount, group));
    }

    @Override
    public void addError(String group) {
        // Errors fan out the same way.
        httpClientMetricsAdders.forEach(it -> it.addError(group));
    }
}
