package com.lordeTia.ws.requests.rest;

/**
 * Deletes the single record identified by sysId. The call returns no data, and it is never sent to
 * a read replica.
 */
public class DeleteRestApiRequest extends RestApiRequest {

    private final String sysId;

    public DeleteRestApiRequest(String requestObjectName, String sysId) {
        super(requestObjectName);
        this.sysId = sysId;
    }

    public String getSysId() {
        return sysId;
    }

    @Override
    public boolean expectResponse() {
        return false;
    }

    @Override
    public boolean isReadReplicaEligible() {
        return false;
    }

}
