package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A sys_dictionary_override row: the table name it applies to and the overridden element. Filled
 * by DictionaryOverridesUnmarshaller through the setters.
 */
public class DictionaryOverride implements SysIdAware {

    @JsonProperty("sys_id")
    private String sysId;
    private String name;
    @JsonProperty("element")
    private String value;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
