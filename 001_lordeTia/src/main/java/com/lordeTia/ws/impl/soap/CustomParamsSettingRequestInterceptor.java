/*
 * Acts as a request interceptor: preProcess adds the custom SOAP parameters, parsed once from
 * configuration, to the request and returns that same request instance.
 */
package com.lordeTia.ws.impl.soap;

import com.lordeTia.ws.impl.RequestInterceptor;
import com.lordeTia.ws.requests.AbstractRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomParamsSettingRequestInterceptor implements RequestInterceptor {

    @Autowired
    private CustomSoapHttpParameters customSoapHttpParameters;

    @Override
    public AbstractRequest preProcess(AbstractRequest request) {
        // get() returns the same map on every call, and that map is empty when the
        // serviceNow.do.soap.customParams property is blank or missing.
        request.addParams(customSoapHttpParameters.get());
        return request;
    }

}
