/*
 * Carries a record to insert over SOAP as a field map; it is never replica-eligible.
 */
package com.lordeTia.ws.requests.soap;

import java.util.Map;

public class InsertRequest extends SoapApiRequest {

    private Map<String, Object> dataToInsert;

    public InsertRequest(String requestObjectName) {
        super(requestObjectName);
    }

    public InsertRequest(String requestObjectName, Map<String, Object> dataToInsert) {
        super(requestObjectName);
        // Keeps the caller's map by reference, so escapeMap works on that same map object. The
        // one-argument constructor leaves the map null.
        this.dataToInsert = dataToInsert;
        escapeMap(this.dataToInsert);
    }

    public Map<String, Object> getDataToInsert() {
        return dataToInsert;
    }

    @Override
    public boolean isReadReplicaEligible() {
        return false;
    }

}
