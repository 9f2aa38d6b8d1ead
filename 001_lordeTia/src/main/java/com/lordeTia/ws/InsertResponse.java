/*
 * Carries the sys_id returned for an inserted record. The wrapper-object type info makes Jackson
 * expect JSON shaped like {"result": {"sys_id": ...}}.
 */
package com.lordeTia.ws;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value = "result")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class InsertResponse {

    @JsonProperty(value = "sys_id")
    private String sysId;

    public InsertResponse() {
    }

    public InsertResponse(String sysId) {
        this.sysId = sysId;
    }

    public String getSysId() {
        return sysId;
    }
}
