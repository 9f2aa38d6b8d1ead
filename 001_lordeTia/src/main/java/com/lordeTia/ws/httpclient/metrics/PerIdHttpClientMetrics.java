package com.lordeTia.ws.httpclient.metrics;

import com.lordeTia.metrics.IdTrackingMetrics;

/**
 * Http client metrics per id.
 *
 */
public interface PerIdHttpClientMetrics extends HttpClientMetrics, IdTrackingMetrics {
}
