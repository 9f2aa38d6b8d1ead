/*
 * Turns the serviceNow.do.soap.customParams property, written as key=value pairs joined by '&',
 * into a map when the property is injected, and get() serves that map afterwards.
 */
package com.lordeTia.ws.impl.soap;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CustomSoapHttpParameters {

    private Map<String, String> params;

    public Map<String, String> get() {
        return params;
    }

    @Value("${serviceNow.do.soap.customParams:}")
    public void setCustomParams(String customParams) {
        params = init(customParams);
    }

    private Map<String, String> init(String customParams) {
        // A blank property gives an immutable empty map, so callers never receive null once
        // injection has run.
        if (customParams == null || customParams.isEmpty()) {
            return Collections.emptyMap();
        }
        String[] chunks = customParams.trim().split("&");
        Map<String, String> result = Maps.newHashMapWithExpectedSize(chunks.length);
        for (String chunk : chunks) {
            // The limit of 2 keeps any later '=' inside the value, so "a=b=c" gives key "a" and
            // value "b=c". A chunk with no '=' is skipped, and a repeated key keeps its last
            // value.
            String[] keyVal = chunk.split("=", 2);
            if (keyVal.length == 2) {
                result.put(keyVal[0], keyVal[1]);
            }
        }
        return result;
    }

}
