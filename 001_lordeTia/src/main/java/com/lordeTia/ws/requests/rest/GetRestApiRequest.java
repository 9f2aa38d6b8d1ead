/*
 * Describes a REST read of records from the named object, carrying a query string, an optional
 * limit and offset, and a flag for the pagination header. It is always eligible for a read
 * replica. The two constructors differ only in whether object names and a reference field type
 * reach the base class.
 */
package com.lordeTia.ws.requests.rest;

import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.requests.SncObjectNamesEnum;

public class GetRestApiRequest extends RestApiRequest {

    /**
     * Defaults to true, so the header is suppressed unless a caller clears it.
     */
    protected boolean sysparmSuppressPaginationHeader = true;
    protected String sysparmQuery;
    /**
     * Boxed, so limit and offset both stay null until set.
     */
    protected Integer limit;
    protected Integer offset;

    public GetRestApiRequest(String requestObjectName) {
        super(requestObjectName);
    }

    public GetRestApiRequest(String requestObjectName, SncObjectNamesEnum sncObjectNames, SncReferenceFieldType sncReferenceFieldType) {
        super(requestObjectName, sncObjectNames, sncReferenceFieldType);
    }

    public String getSysparmQuery() {
        return sysparmQuery;
    }

    public void setSysparmQuery(String sysparmQuery) {
        this.sysparmQuery = sysparmQuery;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public boolean getSysparmSuppressPaginationHeader() {
        return sysparmSuppressPaginationHeader;
    }

    public void setSysparmSuppressPaginationHeader(boolean sysparmSuppressPaginationHeader) {
        this.sysparmSuppressPaginationHeader = sysparmSuppressPaginationHeader;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    @Override
    public boolean isReadReplicaEligible() {
        return true;
    }

}
