/*
 * Holds the options of an aggregate read over the REST API: a query string, lists of fields for
 * average, minimum, maximum and sum, a count flag, and group-by, order-by and having strings.
 * Callers fill it through the setters or by adding to the lists the getters return. It always
 * reports itself as eligible for a read replica.
 */
package com.lordeTia.ws.requests.rest;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class AggregateRestApiRequest extends RestApiRequest {

    private String sysparmQuery;
    /**
     * Starts as an empty mutable list, and the getter returns this same list, so callers may add
     * fields in place. The setter swaps in the caller's list without copying it, and the same
     * holds for the min and sum lists.
     */
    private List<String> sysparmAvgFields = new ArrayList<>();
    private boolean sysparmCount;
    private List<String> sysparmMinFields = new ArrayList<>();
    /**
     * Unlike the other field lists this is a Guava ImmutableList, so adding to the list returned
     * by getSysparmMaxFields throws UnsupportedOperationException. Replace it through the setter
     * instead.
     */
    private ImmutableList<String> sysparmMaxFields = ImmutableList.of();
    private List<String> sysparmSumFields = new ArrayList<>();
    private String sysparmGroupBy;
    private String sysparmOrderBy;
    private String sysparmHaving;

    public AggregateRestApiRequest(String requestObjectName) {
        super(requestObjectName, null, null);
    }

    public String getSysparmQuery() {
        return sysparmQuery;
    }

    public void setSysparmQuery(String sysparmQuery) {
        this.sysparmQuery = sysparmQuery;
    }

    public List<String> getSysparmAvgFields() {
        return sysparmAvgFields;
    }

    public void setSysparmAvgFields(List<String> sysparmAvgFields) {
        this.sysparmAvgFields = sysparmAvgFields;
    }

    public boolean getSysparmCount() {
        return sysparmCount;
    }

    public void setSysparmCount(boolean sysparmCount) {
        this.sysparmCount = sysparmCount;
    }

    public List<String> getSysparmMinFields() {
        return sysparmMinFields;
    }

    public void setSysparmMinFields(List<String> sysparmMinFields) {
        this.sysparmMinFields = sysparmMinFields;
    }

    public ImmutableList<String> getSysparmMaxFields() {
        return sysparmMaxFields;
    }

    public void setSysparmMaxFields(ImmutableList<String> sysparmMaxFields) {
        this.sysparmMaxFields = sysparmMaxFields;
    }

    public List<String> getSysparmSumFields() {
        return sysparmSumFields;
    }

    public void setSysparmSumFields(List<String> sysparmSumFields) {
        this.sysparmSumFields = sysparmSumFields;
    }

    public String getSysparmGroupBy() {
        return sysparmGroupBy;
    }

    public void setSysparmGroupBy(String sysparmGroupBy) {
        this.sysparmGroupBy = sysparmGroupBy;
    }

    public String getSysparmOrderBy() {
        return sysparmOrderBy;
    }

    public void setSysparmOrderBy(String sysparmOrderBy) {
        this.sysparmOrderBy = sysparmOrderBy;
    }

    public String getSysparmHaving() {
        return sysparmHaving;
    }

    public void setSysparmHaving(String sysparmHaving) {
        this.sysparmHaving = sysparmHaving;
    }

    @Override
    public boolean isReadReplicaEligible() {
        return true;
    }

}
