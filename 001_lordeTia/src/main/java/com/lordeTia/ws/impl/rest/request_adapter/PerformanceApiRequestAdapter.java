package com.lordeTia.ws.impl.rest.request_adapter;

import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.impl.RequestInterceptor;
import com.lordeTia.ws.impl.rest.url.ServiceNowRestApiUtils;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.rest.PostRestApiRequest;
import com.lordeTia.ws.requests.rest.RestApiRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

/**
 * With the performance API, a read it serves (records, aggregate, attachments) is sent as a POST
 * whose form body is the read's parameter map; the read is kept as the POST's original request. It runs
 * after the other interceptors, so the parameters and headers they add travel with the POST.
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE)
public class PerformanceApiRequestAdapter implements RequestInterceptor {

    private final ServiceNowConfig serviceNowConfig;

    private final ServiceNowRestApiUtils serviceNowRestApiUtils;

    public PerformanceApiRequestAdapter(ServiceNowConfig serviceNowConfig, ServiceNowRestApiUtils serviceNowRestApiUtils) {
        this.serviceNowConfig = serviceNowConfig;
        this.serviceNowRestApiUtils = serviceNowRestApiUtils;
    }

    @Override
    public AbstractRequest preProcess(AbstractRequest request) {
        if (!(request instanceof RestApiRequest restRequest) || request instanceof PostRestApiRequest
                || !serviceNowRestApiUtils.supportsPerformanceApi(serviceNowConfig.getApi(), restRequest, null)) {
            return request;
        }

        Map<String, Object> body = new LinkedHashMap<>(serviceNowRestApiUtils.sysparmParams(restRequest));
        body.putAll(restRequest.getParams());

        PostRestApiRequest post = new PostRestApiRequest(restRequest.getRequestObjectName(), body);
        post.setOriginalRequest(restRequest);
        post.setReferenceFieldType(restRequest.getReferenceFieldType());
        post.setRequestType(restRequest.getRequestType());
        post.addHeaders(restRequest.getHeaders());
        post.addHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_FORM_URLENCODED_VALUE + ";charset=UTF-8");
        post.addHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);
        return post;
    }
}
