package com.lordeTia.dto.snc;

import java.util.Objects;

/**
 * A ServiceNow table identified by its sys_id, with its name and the sys_id of the table it extends
 * (super_class). Identifiers are equal when their sys_ids are, so a table met twice while walking
 * the hierarchy counts once.
 */
public class ObjectIdentifier {

    private String sysId;
    private String name;
    private String parentSysId;

    public ObjectIdentifier() {
    }

    public ObjectIdentifier(String sysId, String name) {
        this(sysId, name, null);
    }

    public ObjectIdentifier(String sysId, String name, String parentSysId) {
        this.sysId = sysId;
        this.name = name;
        this.parentSysId = parentSysId;
    }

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

    public String getParentSysId() {
        return parentSysId;
    }

    public void setParentSysId(String parentSysId) {
        this.parentSysId = parentSysId;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ObjectIdentifier other && Objects.equals(sysId, other.sysId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(sysId);
    }

    @Override
    public String toString() {
        return "ObjectIdentifier{sysId=" + sysId + ", name=" + name + ", parentSysId=" + parentSysId + "}";
    }
}
