package com.lordeTia.ws.impl.rest;

import com.lordeTia.ws.impl.common.CustomHttpHeaders;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Allows a user to drop in additional rest headers
 */
@Component
public class CustomRestHttpHeaders extends CustomHttpHeaders {

    /**
     * Custom rest headers
     */
    @Value("${serviceNow.rest.api.customHttpHeaders:}")
    private String customHeaders;

    @Override
    protected String getCustomHeadersAsString() {
        // The raw property value. It is empty when serviceNow.rest.api.customHttpHeaders is unset.
        return customHeaders;
    }

}
