/*
 * Describes an aggregate read over SOAP with an encoded query, one count parameter and a list of
 * max parameters, all fixed at construction. It is always replica-eligible.
 */
package com.lordeTia.ws.requests.soap;

import com.google.common.collect.ImmutableList;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.requests.SncObjectNamesEnum;

public class AggregateRequest extends SoapApiRequest {
    private final SncEncodedQuery query;
    private final String countParameter;
    /**
     * A Guava ImmutableList, so neither this class nor a caller of the getter can change the list
     * after construction.
     */
    private final ImmutableList<String> maxParameters;

    public AggregateRequest(String requestObjectName, SncObjectNamesEnum sncObjectNames, SncEncodedQuery query, String countParameter, ImmutableList<String> maxParameters) {
        super(requestObjectName, sncObjectNames);
        this.query = query;
        this.countParameter = countParameter;
        this.maxParameters = maxParameters;
    }

    public SncEncodedQuery getQuery() {
        return query;
    }

    public String getCountParameter() {
        return countParameter;
    }

    public ImmutableList<String> getMaxParameters() {
        return maxParameters;
    }

    @Override
    public boolean isReadReplicaEligible() {
        return true;
    }

    @Override
    public String toString() {
        // The max parameters are rendered through StringUtilsExtension.join with a comma
        // separator, and the query is rendered through its own toString.
        return "AggregateRequest{" +
                "query=" + query +
                ", countParameter='" + countParameter + '\'' +
                ", maxParametesr='" + StringUtilsExtension.join(maxParameters, ",") + '\'' +
                '}';
    }
}
