/*
 * Spring bean exposing the performance REST API settings read from properties: URL pieces, request
 * parameters and batch sizes. Each getter returns its injected value unchanged. String settings
 * default to empty strings, so unset properties never fail startup. Streaming defaults to on, log
 * retrieval to off, and the plain and ACL batch sizes to 250 and 5000.
 */
package com.lordeTia.ws_impl;

import com.lordeTia.ws.impl.rest.PerformanceApiConfig;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PerformanceApiConfigImpl implements PerformanceApiConfig {

    @Value("${serviceNow.rest.performanceApi.urlPrefix:}")
    private String urlPrefix;

    @Value("${serviceNow.rest.performanceApi.version:}")
    private String version;

    @Value("${serviceNow.rest.performanceApi.name:}")
    private String name;

    @Value("${serviceNow.rest.performanceApi.streaming.enabled:true}")
    private boolean streamingEnabled;

    @Value("${serviceNow.rest.performanceApi.params.debug:}")
    private String debug;

    @Value("${serviceNow.rest.performanceApi.params.retrieveLogs:false}")
    private boolean retrieveLogs;

    @Value("${serviceNow.rest.performanceApi.params.responseStyle:}")
    private String responseStyle;

    @Value("${serviceNow.rest.performanceApi.params.compressEmptyFields:}")
    private String compressEmptyFields;

    /**
     * A set value such as 120 arrives wrapped as an Optional holding 120.
     */
    @Value("${serviceNow.rest.performanceApi.params.maxDurationInSeconds:}")
    private Optional<Integer> maxDurationInSeconds;

    /**
     * This boxed field is unboxed by batchSize(); the 250 default keeps it populated when the
     * property is absent.
     */
    @Value("${serviceNow.number.of.records:250}")
    private Integer batchSize;

    @Value("${serviceNow.number.of.records.performanceApiWithAcl:5000}")
    private int batchSizeWithAcl;

    @Override
    public String nameFragment() {
        // The interface calls this nameFragment, but the value comes from the performanceApi.name
        // property.
        return name;
    }

    @Override
    public String urlPrefix() {
        return urlPrefix;
    }

    @Override
    public String version() {
        return version;
    }

    @Override
    public boolean streamingEnabled() {
        return streamingEnabled;
    }

    @Override
    public String debug() {
        return debug;
    }

    @Override
    public String responseStyle() {
        return responseStyle;
    }

    @Override
    public String compressEmptyFields() {
        return compressEmptyFields;
    }

    @Override
    public Optional<Integer> maxDurationInSeconds() {
        return maxDurationInSeconds;
    }

    @Override
    public boolean retrieveLogs() {
        return retrieveLogs;
    }

    @Override
    public int batchSize() {
        return batchSize;
    }

    @Override
    public int batchSizeWithAcl() {
        return batchSizeWithAcl;
    }
}
