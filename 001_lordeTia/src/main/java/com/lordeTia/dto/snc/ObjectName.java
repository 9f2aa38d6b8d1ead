package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Name and sys_id of a ServiceNow object (table or view), filled by ObjectNameListUnmarshaller or from
 * the REST API's JSON.
 */
public class ObjectName implements SysIdAware {

    @JsonProperty("sys_id")
    private String sysId;
    private String name;

    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
