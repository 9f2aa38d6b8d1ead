package com.lordeTia.ws.impl.rest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Contains additional parameters that are appended for REST calls
 */
@Component
public class CustomRestApiParams {

    // container

    /**
     * Content of a new map
     */
    private final LinkedHashMap<String, String> map;

    // config

    /**
     * Query params
     */
    private String customParams;

    /**
     * Default constructor
     */
    public CustomRestApiParams() {
        // A LinkedHashMap keeps the parameters in the order they were configured.
        map = new LinkedHashMap<>(0);
    }

    /**
     * Constructor for tests
     *
     * @param queryParamString query params as a string
     */
    public CustomRestApiParams(String queryParamString) {
        map = new LinkedHashMap<>(0);
        setCustomParams(queryParamString);
    }

    /**
     * @return custom params as a map
     */
    public Map<String, String> asMap() {
        // This is the live map, so a later setCustomParams call changes what earlier callers hold.
        return map;
    }

    private void initMap() {
        if (customParams != null && !customParams.isEmpty()) {
            // "a=1&b=x=y&c" gives {a=1, b=x=y}. "c" has no '=' and is dropped. A repeated key
            // keeps its last value. Nothing is URL-decoded.
            for (String chunk : customParams.split("&")) {
                if (chunk != null) {
                    String[] keyVal = chunk.split("=", 2);
                    if (keyVal.length == 2) {
                        map.put(keyVal[0], keyVal[1]);
                    }
                }
            }
        }
    }

    @Value("${serviceNow.rest.api.customParams:}")
    public void setCustomParams(String customParams) {
        this.customParams = customParams;
        // Cleared before parsing, so a new value replaces the old parameters instead of merging
        // with them.
        this.map.clear();
        initMap();
    }
}
