package com.lordeTia.ws.impl.common;

import com.lordeTia.ws.requests.AbstractRequest;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;

/**
 * Translates objects that implement {@link AbstractRequest} into Spring's {@link HttpHeaders}.
 */
public class HttpHeadersUtils {

    private HttpHeadersUtils() {
        //no instances please
    }

    /**
     * Copies every header name with all its values, so repeated headers keep several values.
     */
    public static HttpHeaders headersFrom(AbstractRequest request) {
        HttpHeaders headers = new HttpHeaders();

        for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet()) {
            headers.addAll(header.getKey(), header.getValue());
        }

        return headers;
    }

}
