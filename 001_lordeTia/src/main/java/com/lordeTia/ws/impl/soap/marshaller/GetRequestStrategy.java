/*
 * Marshals a GetRequest, a lookup of one record by sys id, by filling the "getRequest.vm" Velocity
 * template with the resolved object name and the sys id. The object name goes through
 * resolveRequestObjectName, so a configured table name takes precedence over the request's own
 * name.
 */
package com.lordeTia.ws.impl.soap.marshaller;

import com.google.common.collect.Maps;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.soap.GetRequest;

import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class GetRequestStrategy extends AbstractDOMResultMarshallingStrategy {
    private final static String TEMPLATE_NAME = "getRequest.vm";

    @Override
    public boolean supports(Object requestObject, Result result) {
        return requestObject instanceof GetRequest && result instanceof DOMResult;
    }

    @Override
    protected String render(AbstractRequest abstractRequest) {
        Assert.isInstanceOf(GetRequest.class, abstractRequest, "AbstractRequest has to be instance of GetRequest");
        GetRequest getRequestObject = (GetRequest) abstractRequest;
        Map<String, Object> requestProperties = Maps.newHashMapWithExpectedSize(2);
        requestProperties.put(OBJECT_NAME, resolveRequestObjectName(getRequestObject));
        // The sys id is put in the map unchecked, so a null value reaches the template as null.
        requestProperties.put(SYS_ID, getRequestObject.getSysId());

        return mergeTemplate(TEMPLATE_NAME, requestProperties);
    }
}
