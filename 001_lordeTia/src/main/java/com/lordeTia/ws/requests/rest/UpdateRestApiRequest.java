/*
 * Holds the target record id and an ordered map of field changes for a REST update. It never
 * reports itself as replica-eligible.
 */
package com.lordeTia.ws.requests.rest;

import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.requests.SncObjectNamesEnum;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateRestApiRequest extends RestApiRequest {

    private String sysId;
    /**
     * Starts empty and mutable, so fields can be put through the getter. The setter stores the
     * caller's map without copying it.
     */
    private Map<String, Object> dataToUpdate = new LinkedHashMap<>();

    public UpdateRestApiRequest(String requestObjectName, SncObjectNamesEnum sncObjectNames, SncReferenceFieldType sncReferenceFieldType) {
        super(requestObjectName, sncObjectNames, sncReferenceFieldType);
    }

    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    public Map<String, Object> getDataToUpdate() {
        return dataToUpdate;
    }

    public void setDataToUpdate(Map<String, Object> dataToUpdate) {
        this.dataToUpdate = dataToUpdate;
    }

    @Override
    public boolean isReadReplicaEligible() {
        return false;
    }

}
