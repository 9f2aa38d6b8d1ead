package com.lordeTia.service.chart;

/**
 * Chart queries for the dashboard and the synchronization detail. Implementations return chart
 * records whose lists are index-aligned with their dates.
 */
public interface ChartService {

    /**
     * Returns chart of daily synchronized counts.
     *
     * @return chart of daily synchronized counts.
     */
    SynchronizedCountChart getDailySynchronizedCounts();

    /**
     * Returns chart of daily synchronized counts in JSON format.
     *
     * @return chart of daily synchronized counts in JSON format.
     */
    String getDailySynchronizedCountsAsJson();

    /**
     * Returns synchronized counts chart for synchronization with given id.
     *
     * @param synId synchronization id
     * @return synchronized counts chart
     */
    SynchronizedCountChart getSynchronizedCounts(Long synId);

    /**
     * Returns chart with synchronization duration.
     *
     * @param synId Synchronization id.
     * @return chart with synchronization duration.
     */
    DurationChart getLastSynchronizationsDurationGraph(Long synId);

}
