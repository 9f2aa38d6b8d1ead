/*
 * Exposes the classic REST API URL parts taken from Spring configuration, with no name fragment.
 */
package com.lordeTia.ws.impl.rest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Classic REST API config.
 */
@Component
public class ClassicRestApiConfig implements RestApiUrlConfig {

    /**
     * URL prefix
     */
    @Value("${serviceNow.rest.api:}")
    private String urlPrefix;

    /**
     * version to query
     */
    @Value("${serviceNow.rest.version:}")
    private String version;

    @Override
    public String urlPrefix() {
        // Empty when serviceNow.rest.api is unset, since the @Value default after the colon is
        // blank.
        return urlPrefix;
    }

    @Override
    public String nameFragment() {
        return "";
    }

    @Override
    public String version() {
        return version;
    }

}
