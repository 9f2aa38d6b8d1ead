package com.lordeTia.dto.snc;

import java.util.Date;

/**
 * A sys_glide_object row: a ServiceNow field type with its scalar type and length. Filled by
 * SncDataTypeListUnmarshaller through the setters (String, Integer and Date ones by reflection).
 */
public class SncDataType {

    private String sysId;
    private String name;
    private String label;
    private String className;
    private String attributes;
    private String scalarType;
    private Integer scalarLength;
    private String createdBy;
    private Date createdOn;
    private String updatedBy;
    private Date updatedOn;
    private Integer modCount;
    private boolean useOriginalValue;
    private boolean visible;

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

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getAttributes() {
        return attributes;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    public String getScalarType() {
        return scalarType;
    }

    public void setScalarType(String scalarType) {
        this.scalarType = scalarType;
    }

    public Integer getScalarLength() {
        return scalarLength;
    }

    public void setScalarLength(Integer scalarLength) {
        this.scalarLength = scalarLength;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }

    public Integer getModCount() {
        return modCount;
    }

    public void setModCount(Integer modCount) {
        this.modCount = modCount;
    }

    public boolean isUseOriginalValue() {
        return useOriginalValue;
    }

    public void setUseOriginalValue(boolean useOriginalValue) {
        this.useOriginalValue = useOriginalValue;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
