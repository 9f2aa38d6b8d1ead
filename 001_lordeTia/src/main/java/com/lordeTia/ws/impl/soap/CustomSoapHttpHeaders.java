/*
 * Supplies the raw serviceNow.do.soap.customHttpHeaders property text to the header parsing in
 * CustomHttpHeaders.
 */
package com.lordeTia.ws.impl.soap;

import com.lordeTia.ws.impl.common.CustomHttpHeaders;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CustomSoapHttpHeaders extends CustomHttpHeaders {

    /**
     * The trailing colon makes the value an empty string when the property is not defined.
     */
    @Value("${serviceNow.do.soap.customHttpHeaders:}")
    private String customHeaders;

    @Override
    protected String getCustomHeadersAsString() {
        return customHeaders;
    }

}
