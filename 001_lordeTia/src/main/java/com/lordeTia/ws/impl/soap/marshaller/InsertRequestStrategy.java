/*
 * Marshals an InsertRequest by filling the "insertRequest.vm" Velocity template with the request's
 * object name and its map of column values. The object name is used as given, with no
 * snowWSObjectsNames lookup, which is why SoapTableAccess.insertData needs the final table name.
 */
package com.lordeTia.ws.impl.soap.marshaller;

import com.google.common.collect.Maps;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.soap.InsertRequest;

import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class InsertRequestStrategy extends AbstractDOMResultMarshallingStrategy {
    private final static String TEMPLATE_NAME = "insertRequest.vm";

    @Override
    public boolean supports(Object requestObject, Result result) {
        return requestObject instanceof InsertRequest && result instanceof DOMResult;
    }

    @Override
    protected String render(AbstractRequest abstractRequest) {
        Assert.isInstanceOf(InsertRequest.class, abstractRequest, "AbstractRequest has to be instance of InsertRequest");
        InsertRequest insertRequest = (InsertRequest) abstractRequest;
        Map<String, Object> requestProperties = Maps.newHashMapWithExpectedSize(2);
        requestProperties.put(OBJECT_NAME, insertRequest.getRequestObjectName());
        // The whole column-to-value map is passed as one context entry, so the template itself
        // must iterate over it.
        requestProperties.put(ELEMENTS, insertRequest.getDataToInsert());

        return mergeTemplate(TEMPLATE_NAME, requestProperties);
    }
}
