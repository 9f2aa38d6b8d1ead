package com.lordeTia.ws.httpclient.metrics;

/**
 * Http client metrics interface.
 *
 */
public interface HttpClientMetrics extends HttpClientMetricsAdder {

    /**
     * Returns all the http metrics.
     *
     * @return all metrics
     */
    HttpMetrics getAllMetrics();
}
