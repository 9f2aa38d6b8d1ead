/*
 * Marshals a GetRecordsRequest into XML through a Velocity template. The context holds the
 * resolved object name, row window, limit, ordering, descending flag, the escaped query and, only
 * when there are any, the excluded columns. SoapTableAccess builds these requests, and the object
 * name resolution lets it pass a null name for tables known to snowWSObjectsNames.
 */
package com.lordeTia.ws.impl.soap.marshaller;

import com.google.common.collect.Maps;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.soap.GetRecordsRequest;

import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class GetRecordsRequestStrategy extends AbstractDOMResultMarshallingStrategy {
    private final static String TEMPLATE_NAME = "getRecordsRequest.vm";

    public static final String FIRST_ROW = "firstRow";
    public static final String LAST_ROW = "lastRow";
    public static final String LIMIT = "limit";
    public static final String ORDER_BY = "orderBy";
    public static final String DESC_ORDERING = "descOrdering";
    public static final String EXCLUDE_COLUMNS = "excludeColumns";

    @Override
    public boolean supports(Object requestObject, Result result) {
        return requestObject instanceof GetRecordsRequest && result instanceof DOMResult;
    }

    @Override
    protected String render(AbstractRequest abstractRequest) {
        Assert.isInstanceOf(GetRecordsRequest.class, abstractRequest, "AbstractRequest has to be instance of GetRecordsRequest");
        GetRecordsRequest getRecordRequest = (GetRecordsRequest) abstractRequest;
        // Eight is the most keys the map can hold; EXCLUDE_COLUMNS is added only when there are
        // columns to exclude.
        Map<String, Object> requestProperties = Maps.newHashMapWithExpectedSize(8);
        // The name goes through resolveRequestObjectName, so a configured table name takes
        // precedence over the request's own name.
        requestProperties.put(OBJECT_NAME, resolveRequestObjectName(getRecordRequest));
        requestProperties.put(FIRST_ROW, getRecordRequest.getFirstRow());
        requestProperties.put(LAST_ROW, getRecordRequest.getLastRow());
        requestProperties.put(LIMIT, getRecordRequest.getLimit());
        requestProperties.put(ORDER_BY, getRecordRequest.getOrderBy());
        requestProperties.put(DESC_ORDERING, getRecordRequest.isDescOrdering());
        if (getRecordRequest.getQuery() != null && getRecordRequest.getQuery().getEscaped() != null) {
            requestProperties.put(QUERY, getRecordRequest.getQuery().getEscaped());
        } else {
            // A null query or a null escaped form becomes an empty string rather than a missing
            // key.
            requestProperties.put(QUERY, "");
        }
        // With null or empty excluded columns the key is absent from the context, so the template
        // sees no value for it.
        if (getRecordRequest.getExcludeColumns() != null && !getRecordRequest.getExcludeColumns().isEmpty()) {
            // Example: excluded columns "sys_tags" and "sys_mod_count" become
            // "sys_tags,sys_mod_count".
            requestProperties.put(EXCLUDE_COLUMNS, StringUtils.join(getRecordRequest.getExcludeColumns(), ","));
        }

        return mergeTemplate(TEMPLATE_NAME, requestProperties);
    }
}
