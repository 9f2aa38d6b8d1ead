/*
 * Records HTTP call metrics in time slots kept by DiscreteMetricSlots, picking the slot from the
 * current time on each call. Inputs are clamped before they reach HttpMetric, and reads return
 * deep copies of the slots. All three public methods are synchronized on the instance, so picking
 * a slot and updating it happen under one lock, and a read cannot interleave with an addition.
 */
package com.lordeTia.ws.httpclient.metrics.impl;

import com.lordeTia.metrics.DiscreteMetricFactory;
import com.lordeTia.metrics.DiscreteMetricSlots;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.DateTimeProvider;
import com.lordeTia.ws.httpclient.metrics.HttpClientMetrics;
import com.lordeTia.ws.httpclient.metrics.HttpMetric;
import com.lordeTia.ws.httpclient.metrics.HttpMetrics;

import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Http client metric counter.
 *
 */
@Component("embeddedHttpClientMetrics")
public class InMemoryHttpClientMetrics implements HttpClientMetrics {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final DateTimeProvider dateTimeProvider;

    private final DiscreteMetricSlots<HttpMetric> discreteMetrics;

    @Autowired
    public InMemoryHttpClientMetrics(DateTimeProvider dateTimeProvider, PropertiesAccessor propertiesAccessor) {
        this.dateTimeProvider = dateTimeProvider;
        this.discreteMetrics = new DiscreteMetricSlots<>(new HttpMetricFactory(propertiesAccessor));
    }

    @Override
    public synchronized void add(String objectName, Long durationMillis, Long serverDurationMillis, Integer recordsCount, String group) {
        if (logger.isTraceEnabled()) {
            // The level check avoids building the argument array when trace logging is off.
            logger.trace("Adding a duration metrics. Group={}, durationMillis={}, serverDurationMillis={}.", group, durationMillis, serverDurationMillis);
        }
        HttpMetric aggregatedMetric = prepareAndGetSlotForAddition();

        // Null and negative durations become 0, so a call without a server time is still counted,
        // adding 0 ms.
        durationMillis = sanitizeLongValue(durationMillis);
        serverDurationMillis = sanitizeLongValue(serverDurationMillis);

        aggregatedMetric.add(objectName, durationMillis, serverDurationMillis, group);

        // A null record count skips the record update entirely; a negative one is clamped to 0.
        if (recordsCount != null) {
            recordsCount = Math.max(0, recordsCount);
            aggregatedMetric.addRecordsCount(recordsCount, group);
        }
    }

    @Override
    public synchronized void addError(String group) {
        prepareAndGetSlotForAddition().addError(group);
    }

    @Override
    public synchronized HttpMetrics getAllMetrics() {
        final List<HttpMetric> list = discreteMetrics.getMetrics();
        HttpMetrics metrics = new HttpMetrics(list.size(), discreteMetrics.getStartedOn());
        for (HttpMetric metric : list) {
            // Each slot is copied, so later additions do not change the returned snapshot.
            metrics.add(metric.copy());
        }

        return metrics;
    }

    private HttpMetric prepareAndGetSlotForAddition() {
        // The time comes from the injected DateTimeProvider rather than the system clock, so the
        // chosen slot follows that provider.
        final LocalDateTime dateTime = dateTimeProvider.getCurrentLocalDateTime();
        return discreteMetrics.prepareAndGetSlotForAddition(dateTime);
    }

    private long sanitizeLongValue(Long value) {
        if (value == null) {
            return 0L;
        } else {
            return Math.max(0L, value);
        }
    }

    private static class HttpMetricFactory implements DiscreteMetricFactory<HttpMetric> {

        private final PropertiesAccessor propertiesAccessor;

        public HttpMetricFactory(PropertiesAccessor propertiesAccessor) {
            this.propertiesAccessor = propertiesAccessor;
        }

        @Override
        public HttpMetric create(LocalDateTime updatedOn) {
            final HttpMetric httpMetric = new HttpMetric(updatedOn);
            // The property is read each time a slot is created, defaulting to false, so a change
            // applies to slots created afterwards.
            httpMetric.countRequests(propertiesAccessor.getProperty("lordeTia.stats.captureRequestCountsPerTable", Boolean.class, false));
            return httpMetric;
        }

        @Override
        public HttpMetric[] createArray(int size, LocalDateTime createdTime) {
            HttpMetric[] arr = new HttpMetric[size];
            for (int i = 0; i < arr.length; ++i) {
                // Every array element is a distinct instance with the same timestamp.
                arr[i] = create(createdTime);
            }

            return arr;
        }
    }
}
