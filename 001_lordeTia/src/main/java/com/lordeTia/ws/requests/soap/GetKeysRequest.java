/*
 * Describes a SOAP request for record keys, tagging itself with the GET_KEYS request type. It
 * carries a limit, an encoded query and an order-by list, and is always replica-eligible.
 */
package com.lordeTia.ws.requests.soap;

import com.lordeTia.ws.requests.RequestType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.ArrayList;
import java.util.List;

public class GetKeysRequest extends SoapApiRequest {
    private final Integer firstRow = null;
    private final Integer lastRow = null;
    private final Integer limit;
    private final List<String> orderBy;
    private final SncEncodedQuery query;

    public GetKeysRequest(String requestObjectName, Integer limit, SncEncodedQuery query, List<String> orderBy) {
        super(requestObjectName);
        this.limit = limit;
        this.query = query;
        // A null order-by becomes an empty list, so getOrderBy never returns null. A non-null list
        // is kept by reference, not copied.
        if (orderBy == null) {
            this.orderBy = new ArrayList<>(0);
        } else {
            this.orderBy = orderBy;
        }
        this.setRequestType(RequestType.GET_KEYS);
    }

    public Integer getFirstRow() {
        return firstRow;
    }

    public Integer getLastRow() {
        return lastRow;
    }

    public SncEncodedQuery getQuery() {
        return query;
    }

    public List<String> getOrderBy() {
        return orderBy;
    }

    public Integer getLimit() {
        return limit;
    }

    @Override
    public boolean isReadReplicaEligible() {
        return true;
    }
}
