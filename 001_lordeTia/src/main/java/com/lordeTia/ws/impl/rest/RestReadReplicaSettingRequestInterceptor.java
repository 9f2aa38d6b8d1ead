/*
 * Gives the shared read-replica interceptor logic a header name and a query-parameter name taken
 * from two ServiceNow REST properties, each absent when its property is unset or empty. It runs at
 * highest precedence among ordered components.
 */
package com.lordeTia.ws.impl.rest;

import com.lordeTia.ws.impl.common.ReadReplicaSettingRequestInterceptor;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class RestReadReplicaSettingRequestInterceptor extends ReadReplicaSettingRequestInterceptor {

    private Optional<String> headerName;
    private Optional<String> paramName;

    @Override
    protected Optional<String> getHeaderName() {
        return headerName;
    }

    @Override
    protected Optional<String> getParamName() {
        return paramName;
    }

    @Value("${serviceNow.rest.api.readReplicaHeaderName:}")
    public void setHeaderName(String headerName) {
        this.headerName = getOptional(headerName);
    }

    @Value("${serviceNow.rest.api.readReplicaParamName:}")
    public void setParamName(String paramName) {
        this.paramName = getOptional(paramName);
    }

    /**
     * Both properties default to an empty string, which maps to Optional.empty() just as null
     * does.
     */
    private Optional<String> getOptional(String str) {
        if (str == null || str.isEmpty())
            return Optional.empty();
        else
            return Optional.of(str);
    }
}
