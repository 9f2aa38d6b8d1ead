/*
 * Describes a SOAP read of records, tagged with the GET_RECORDS request type and selected by an
 * encoded query. It is bounded either by a first/last row range or by a limit, with an order
 * column, a descending flag and columns to exclude. Constructors that take an orderBy keep it, the
 * query-only constructor leaves it null, and the rest order by sys_id ascending. Every field stays
 * mutable through setters afterwards, and the request always reports itself as replica-eligible.
 */
package com.lordeTia.ws.requests.soap;

import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.requests.RequestType;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.requests.SncObjectNamesEnum;

import java.util.Collection;

public class GetRecordsRequest extends SoapApiRequest {

    /**
     * Row range and limit are alternatives at construction: each constructor fills at most one of
     * them and leaves the other null.
     */
    private Integer firstRow;
    private Integer lastRow;
    private Integer limit;
    private String orderBy;
    /**
     * Only setDescOrdering can make this true; the constructors and orderAscendingBy keep it at
     * false or reset it to false.
     */
    private boolean descOrdering = false;
    private SncEncodedQuery query;
    /**
     * Stays null unless a constructor taking excludeColumns, or the setter, provides it; the
     * collection is stored by reference.
     */
    private Collection<String> excludeColumns;

    /**
     * Row-range form with a caller-chosen order column; limit stays null.
     */
    public GetRecordsRequest(String requestObjectName, SncEncodedQuery query, Integer firstRow, Integer lastRow, String orderBy, SncObjectNamesEnum namespace) {
        super(requestObjectName, namespace);
        this.firstRow = firstRow;
        this.lastRow = lastRow;
        this.orderBy = orderBy;
        this.query = query;
        this.setRequestType(RequestType.GET_RECORDS);
    }

    /**
     * Limit form with a caller-chosen order column; first and last row stay null.
     */
    public GetRecordsRequest(String requestObjectName, SncEncodedQuery query, Integer limit, String orderBy, SncObjectNamesEnum namespace) {
        super(requestObjectName, namespace);
        this.firstRow = null;
        this.lastRow = null;
        this.limit = limit;
        this.orderBy = orderBy;
        this.query = query;
        this.setRequestType(RequestType.GET_RECORDS);
    }

    /**
     * Row-range form ordered by sys_id ascending, with columns to exclude; for example firstRow 0
     * and lastRow 99 leave limit null.
     */
    public GetRecordsRequest(String requestObjectName, SncEncodedQuery query, Integer firstRow, Integer lastRow, SncObjectNamesEnum namespace, Collection<String> excludeColumns) {
        super(requestObjectName, namespace);
        this.firstRow = firstRow;
        this.lastRow = lastRow;
        this.orderBy = "sys_id";
        this.descOrdering = false;
        this.query = query;
        this.excludeColumns = excludeColumns;
        this.setRequestType(RequestType.GET_RECORDS);
    }

    /**
     * Limit form ordered by sys_id ascending, with columns to exclude.
     */
    public GetRecordsRequest(String requestObjectName, SncEncodedQuery query, Integer limit, SncObjectNamesEnum namespace, Collection<String> excludeColumns) {
        super(requestObjectName, namespace);
        this.firstRow = null;
        this.lastRow = null;
        this.limit = limit;
        this.orderBy = "sys_id";
        this.descOrdering = false;
        this.query = query;
        this.excludeColumns = excludeColumns;
        this.setRequestType(RequestType.GET_RECORDS);
    }

    /**
     * Same as the previous limit form, but also passes a reference field type to the base class.
     */
    public GetRecordsRequest(String requestObjectName, SncEncodedQuery query, Integer limit, SncObjectNamesEnum namespace, Collection<String> excludeColumns, SncReferenceFieldType referenceFieldType) {
        super(requestObjectName, namespace, referenceFieldType);
        this.firstRow = null;
        this.lastRow = null;
        this.limit = limit;
        this.orderBy = "sys_id";
        this.descOrdering = false;
        this.query = query;
        this.excludeColumns = excludeColumns;
        this.setRequestType(RequestType.GET_RECORDS);
    }

    /**
     * Row-range form ordered by sys_id ascending, with no excluded columns.
     */
    public GetRecordsRequest(String requestObjectName, SncEncodedQuery query, Integer firstRow, Integer lastRow, SncObjectNamesEnum namespace) {
        super(requestObjectName, namespace);
        this.firstRow = firstRow;
        this.lastRow = lastRow;
        this.orderBy = "sys_id";
        this.descOrdering = false;
        this.query = query;
        this.setRequestType(RequestType.GET_RECORDS);
    }

    /**
     * Limit form ordered by sys_id ascending, with no excluded columns.
     */
    public GetRecordsRequest(String requestObjectName, SncEncodedQuery query, Integer limit, SncObjectNamesEnum namespace) {
        super(requestObjectName, namespace);
        this.firstRow = null;
        this.lastRow = null;
        this.limit = limit;
        this.orderBy = "sys_id";
        this.descOrdering = false;
        this.query = query;
        this.setRequestType(RequestType.GET_RECORDS);
    }

    /**
     * Query-only form: the order column, row range, limit and excluded columns all stay null, so
     * callers set them afterwards through the setters.
     */
    public GetRecordsRequest(String requestObjectName, SncEncodedQuery query, SncObjectNamesEnum namespace) {
        super(requestObjectName, namespace);
        this.query = query;
        this.setRequestType(RequestType.GET_RECORDS);
    }

    public Integer getFirstRow() {
        return firstRow;
    }

    public void setFirstRow(Integer firstRow) {
        this.firstRow = firstRow;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * Sets the column and clears the descending flag together, so an earlier descending order does
     * not carry over.
     */
    public void orderAscendingBy(String orderBy) {
        setOrderBy(orderBy);
        setDescOrdering(false);
    }

    public Integer getLastRow() {
        return lastRow;
    }

    public void setLastRow(Integer lastRow) {
        this.lastRow = lastRow;
    }

    public SncEncodedQuery getQuery() {
        return query;
    }

    public void setQuery(SncEncodedQuery query) {
        this.query = query;
    }

    public boolean isDescOrdering() {
        return descOrdering;
    }

    public void setDescOrdering(boolean descOrdering) {
        this.descOrdering = descOrdering;
    }

    public Collection<String> getExcludeColumns() {
        return excludeColumns;
    }

    public void setExcludeColumns(Collection<String> excludeColumns) {
        this.excludeColumns = excludeColumns;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    @Override
    public boolean isReadReplicaEligible() {
        return true;
    }

    @Override
    public String toString() {
        return "GetRecordsRequest [firstRow=" + firstRow + ", lastRow=" + lastRow + ", orderBy=" + orderBy
                + ", descOrdering=" + descOrdering + ", query=" + query + ", excludeColumns=" + excludeColumns + "]";
    }

}
