/*
 * Carries a record to insert through the REST API as an ordered field map, plus two flags that
 * default to false. getDataToInsertAsMultiValueMap turns the map into per-key string lists. The
 * request counts as replica-eligible only when it stands in for an original GET request.
 */
package com.lordeTia.ws.requests.rest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class PostRestApiRequest extends RestApiRequest {

    private boolean sysparmInputDisplayValue = false;
    private boolean sysparmSuppressAutoSysField = false;

    private Map<String, Object> dataToInsert = new LinkedHashMap<>();

    public PostRestApiRequest(String requestObjectName) {
        super(requestObjectName);
    }

    public PostRestApiRequest(String requestObjectName, Map<String, Object> dataToInsert) {
        super(requestObjectName);
        if (dataToInsert != null) {
            // Copies into a LinkedHashMap, so later changes to the caller's map don't reach the
            // request and field order follows the caller's iteration order. A null map keeps the
            // empty default.
            this.dataToInsert = new LinkedHashMap<>(dataToInsert);
        }
    }

    public boolean isSysparmInputDisplayValue() {
        return sysparmInputDisplayValue;
    }

    public void setSysparmInputDisplayValue(boolean sysparmInputDisplayValue) {
        this.sysparmInputDisplayValue = sysparmInputDisplayValue;
    }

    public boolean isSysparmSuppressAutoSysField() {
        return sysparmSuppressAutoSysField;
    }

    public void setSysparmSuppressAutoSysField(boolean sysparmSuppressAutoSysField) {
        this.sysparmSuppressAutoSysField = sysparmSuppressAutoSysField;
    }

    public Map<String, Object> getDataToInsert() {
        return dataToInsert;
    }

    public Map<String, List<String>> getDataToInsertAsMultiValueMap() {
        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        for (Map.Entry<String, Object> entry : this.dataToInsert.entrySet()) {
            // Keys of a Map are unique, so each key gets one list holding one value. Null values
            // become empty strings; for example {a=1, b=null} gives a mapped to a list with "1"
            // and b mapped to a list with one empty string.
            map.putIfAbsent(entry.getKey(), new ArrayList<>(1));
            map.get(entry.getKey()).add((entry.getValue() != null ? entry.getValue().toString() : ""));
        }
        return map;
    }

    public void setDataToInsert(Map<String, Object> dataToInsert) {
        this.dataToInsert = dataToInsert;
    }

    @Override
    public boolean isReadReplicaEligible() {
        // True only when setOriginalRequest was given a GetRestApiRequest; null or any other type
        // gives false.
        return (getOriginalRequest() != null && getOriginalRequest() instanceof GetRestApiRequest);
    }

}
