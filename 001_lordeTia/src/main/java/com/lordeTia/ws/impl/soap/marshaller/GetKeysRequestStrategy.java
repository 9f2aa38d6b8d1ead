/*
 * Marshals a GetKeysRequest into XML through a Velocity template whose context holds the object
 * name, the row window, the limit, the ordering and the query. The object name is read directly
 * from the request and is not looked up in snowWSObjectsNames.
 */
package com.lordeTia.ws.impl.soap.marshaller;

import com.google.common.collect.Maps;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.soap.GetKeysRequest;

import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class GetKeysRequestStrategy extends AbstractDOMResultMarshallingStrategy {
    private final static String TEMPLATE_NAME = "getKeysRequest.vm";

    public static final String FIRST_ROW = "firstRow";
    public static final String LAST_ROW = "lastRow";
    public static final String ORDER_BY = "orderBy";
    public static final String ORDER_BY_CSV = "orderByCsv";
    public static final String LIMIT = "limit";

    @Override
    public boolean supports(Object requestObject, Result result) {
        return requestObject instanceof GetKeysRequest && result instanceof DOMResult;
    }

    @Override
    protected String render(AbstractRequest abstractRequest) {
        Assert.isInstanceOf(GetKeysRequest.class, abstractRequest, "AbstractRequest has to be instance of GetKeysRequest");
        GetKeysRequest getKeysRequest = (GetKeysRequest) abstractRequest;
        // The expected size of seven matches the seven keys put below.
        Map<String, Object> requestProperties = Maps.newHashMapWithExpectedSize(7);
        // The request's own name is used here, unlike GetRecordsRequestStrategy, which resolves
        // the name through snowWSObjectsNames.
        requestProperties.put(OBJECT_NAME, getKeysRequest.getRequestObjectName());
        requestProperties.put(FIRST_ROW, getKeysRequest.getFirstRow());
        requestProperties.put(LAST_ROW, getKeysRequest.getLastRow());
        requestProperties.put(LIMIT, getKeysRequest.getLimit());
        requestProperties.put(ORDER_BY, getKeysRequest.getOrderBy());
        // The ordering is given twice: ORDER_BY holds the value as is, and ORDER_BY_CSV holds it
        // joined with ",".
        requestProperties.put(ORDER_BY_CSV, StringUtilsExtension.join(getKeysRequest.getOrderBy(), ","));
        if (getKeysRequest.getQuery() != null && getKeysRequest.getQuery().getEscaped() != null) {
            requestProperties.put(QUERY, getKeysRequest.getQuery().getEscaped());
        } else {
            // A missing or unescaped query becomes an empty string, so the template always finds a
            // QUERY value.
            requestProperties.put(QUERY, "");
        }

        return mergeTemplate(TEMPLATE_NAME, requestProperties);
    }
}
