/*
 * Marshals an AggregateRequest by filling a Velocity template with the resolved object name, the
 * count and max parameters and, when present, the escaped query. Two templates exist, one with a
 * query and one without, and render chooses between them so that a request without a query never
 * passes a query value.
 */
package com.lordeTia.ws.impl.soap.marshaller;

import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.soap.AggregateRequest;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class AggregateRequestStrategy extends AbstractDOMResultMarshallingStrategy {

    private final static String TEMPLATE_NAME = "aggregateRequest.vm";
    private final static String TEMPLATE_NAME_WITH_QUERY = "aggregateRequestWithQuery.vm";
    /**
     * Context key for the count parameter; the template must use the same key string.
     */
    public static final String COUNT_PARAM = "countParm";
    public static final String MAX_PARAM = "maxParam";

    @Override
    protected String render(AbstractRequest abstractRequest) {
        Assert.isInstanceOf(AggregateRequest.class, abstractRequest, "AbstractRequest has to be instance of AggregateRequest");
        AggregateRequest aggregateRequest = (AggregateRequest) abstractRequest;
        String templateName;
        Map<String, Object> requestProperties = new HashMap<>();
        requestProperties.put(OBJECT_NAME, resolveRequestObjectName(aggregateRequest));

        // Example: a query whose escaped form is null counts as no query, so the template without
        // a query is used and QUERY is left out of the map.
        if (aggregateRequest.getQuery() != null && aggregateRequest.getQuery().getEscaped() != null) {
            requestProperties.put(QUERY, aggregateRequest.getQuery().getEscaped());
            templateName = TEMPLATE_NAME_WITH_QUERY;
        } else {
            templateName = TEMPLATE_NAME;
        }

        // Both parameters are put in the map even when they are null.
        requestProperties.put(COUNT_PARAM, aggregateRequest.getCountParameter());
        requestProperties.put(MAX_PARAM, aggregateRequest.getMaxParameters());
        return mergeTemplate(templateName, requestProperties);
    }

    @Override
    public boolean supports(Object requestObject, Result result) {
        return requestObject instanceof AggregateRequest && result instanceof DOMResult;
    }
}
