package com.lordeTia.ws.impl.rest;

import java.util.Optional;

/**
 * Performance API config
 */
public interface PerformanceApiConfig extends RestApiUrlConfig {

    /**
     * @return true if streaming is enabled, false otherwise
     */
    boolean streamingEnabled();

    /**
     * @return enables debugging
     */
    String debug();

    /**
     * @return response style
     */
    String responseStyle();

    /**
     * @return compress empty fields
     */
    String compressEmptyFields();

    /**
     * @return max duration in seconds
     */
    Optional<Integer> maxDurationInSeconds();

    /**
     * @return true if logs retrieval is enabled, false otherwise
     */
    boolean retrieveLogs();

    /**
     * Number of records to get in a typical batch
     */
    int batchSize();

    /**
     * Number of records to get in a typical batch when ACL rules are used
     */
    int batchSizeWithAcl();


}
