/*
 * Adds a read-replica value to outgoing requests as a header, a parameter or both, as chosen by
 * the subclass hooks.
 */
package com.lordeTia.ws.impl.common;

import com.lordeTia.ws.impl.RequestInterceptor;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.spi.ReadReplicaProvider;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class ReadReplicaSettingRequestInterceptor implements RequestInterceptor {

    @Autowired
    private ReadReplicaProvider readReplicaProvider;

    protected abstract Optional<String> getHeaderName();

    protected abstract Optional<String> getParamName();

    @Override
    public AbstractRequest preProcess(AbstractRequest request) {
        String readReplica = readReplicaProvider.get(request);

        // With no replica for this request, it passes through untouched.
        if (readReplica == null || readReplica.isEmpty()) return request;

        // An empty Optional from a subclass skips that channel; the same request object is changed
        // and returned.
        getHeaderName().ifPresent(headerName -> request.addHeader(headerName, readReplica));
        getParamName().ifPresent(paramName -> request.addParam(paramName, readReplica));

        return request;
    }

}
