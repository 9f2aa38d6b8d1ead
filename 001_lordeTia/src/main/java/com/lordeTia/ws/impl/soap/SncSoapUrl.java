/*
 * Builds SOAP endpoint URLs. The object name comes from the configured name map through the
 * request's object-kind key, or else from the request itself, and is URL-encoded. It is followed
 * by the SOAP parameter string for the request's reference field type, then each request parameter
 * as key=value. createAbsolute puts the instance URL from ServiceNowUrlProvider in front of the
 * relative part.
 */
package com.lordeTia.ws.impl.soap;

import com.lordeTia.util.UrlEncoder;
import com.lordeTia.util.context.ServiceNowUrlProvider;
import com.lordeTia.ws.connection.SncUrl;
import com.lordeTia.ws.impl.ApiType;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.SncObjectNamesEnum;
import com.lordeTia.ws.requests.soap.SoapApiRequest;

import jakarta.annotation.Resource;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("sncSoapUrl")
public class SncSoapUrl implements SncUrl<SoapApiRequest> {

    @Resource
    protected Map<String, String> snowWSObjectsNames;

    @Autowired
    private ServiceNowUrlProvider serviceNowUrlProvider;

    @Autowired
    private SoapParams soapParams;

    @Override
    public String createAbsolute(SoapApiRequest request, ApiType apiType, Class<?> responseType) {
        // the instance's address has no trailing slash; the relative URL starts with the object name
        String instanceUrl = serviceNowUrlProvider.getValue();
        return (instanceUrl.endsWith("/") ? instanceUrl : instanceUrl + "/") + createRelative(request, apiType, responseType);
    }

    @Override
    public String createRelative(SoapApiRequest request, ApiType apiType, Class<?> responseType) {
        // The estimated length only sizes the builder up front. If the estimate is too small, the
        // builder grows and the URL is unaffected.
        StringBuilder uri = new StringBuilder(guessRelativeUriLength(request));

        uri.append(prepareAddress(request));
        uri.append(soapParams.get(request.getReferenceFieldType()));
        if (!request.getParams().isEmpty()) {
            for (Map.Entry<String, String> paramEntry : request.getParams().entrySet()) {
                // A '&' goes before each parameter unless the text already ends with one, so a
                // parameter string ending in '&' does not produce "&&". Keys and values are
                // appended as given.
                if (!uri.toString().endsWith("&")) { uri.append("&"); }
                uri.append(paramEntry.getKey()).append("=").append(paramEntry.getValue());
            }
        }

        return uri.toString();
    }

    private int guessRelativeUriLength(SoapApiRequest request) {
        return 10
                + soapParams.getLength()
                + ((!request.getParams().isEmpty()) ? 10 : 0);
    }

    private String prepareAddress(AbstractRequest request) {
        String objectName;
        SncObjectNamesEnum sncObjectNames = request.getSncObjectNames();
        // Falls back to the request's own object name when no object-kind enum is set or the map
        // lacks its address key.
        if (sncObjectNames != null && snowWSObjectsNames.containsKey(sncObjectNames.getAddressKey())) {
            objectName = snowWSObjectsNames.get(sncObjectNames.getAddressKey());
        } else {
            objectName = request.getRequestObjectName();
        }

        return UrlEncoder.encodeParam(objectName);
    }

}
