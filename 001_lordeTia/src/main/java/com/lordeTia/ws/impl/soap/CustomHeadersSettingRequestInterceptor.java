/*
 * Acts as a request interceptor: preProcess adds the configured custom SOAP HTTP headers to the
 * request and returns that same request instance.
 */
package com.lordeTia.ws.impl.soap;

import com.lordeTia.ws.impl.RequestInterceptor;
import com.lordeTia.ws.requests.AbstractRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomHeadersSettingRequestInterceptor implements RequestInterceptor {

    @Autowired
    private CustomSoapHttpHeaders customSoapHttpHeaders;

    @Override
    public AbstractRequest preProcess(AbstractRequest request) {
        // The header map comes from CustomSoapHttpHeaders, which supplies the
        // serviceNow.do.soap.customHttpHeaders property text to the parsing in its parent class.
        request.addHeaders(customSoapHttpHeaders.asMap());
        return request;
    }

}
