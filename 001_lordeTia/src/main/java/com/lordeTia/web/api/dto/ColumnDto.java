package com.lordeTia.web.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A column of a synchronization over the API: its name and ServiceNow sys id, plus the table prefix
 * for a view column (e.g. prefix "inc" and name "number" for "inc_number"). Null fields are left
 * out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ColumnDto {
    private String prefix;
    private String name;
    private String sysId;

    public ColumnDto() {
    }

    public ColumnDto(String prefix, String name, String sysId) {
        this.prefix = prefix;
        this.name = name;
        this.sysId = sysId;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }
}
