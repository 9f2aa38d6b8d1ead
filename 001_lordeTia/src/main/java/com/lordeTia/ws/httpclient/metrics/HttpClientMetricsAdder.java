package com.lordeTia.ws.httpclient.metrics;

/**
 * Interface for metrics adding.
 *
 */
public interface HttpClientMetricsAdder {

    /**
     * Adds new metrics.
     *
     * @param objectName           name of the object (table, form, etc.), that the call is aimed for
     * @param durationMillis       the durationMillis, in milliseconds
     * @param serverDurationMillis the durationMillis that server returned on server side, if available
     * @param recordCount          returned number of records for a read call
     * @param group                group under which the metrics shall be stored
     */
    void add(String objectName, Long durationMillis, Long serverDurationMillis, Integer recordCount, String group);

    /**
     * Increments error count.
     *
     * @param group group under which the metrics shall be stored
     */
    void addError(String group);
}
