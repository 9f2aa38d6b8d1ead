/*
 * Mutable bean for one ServiceNow field type row: identity, name, label, class name, attributes,
 * scalar type and length, created and updated audit data, and two flags. For JSON, @JsonProperty
 * maps the snake_case keys onto the camelCase fields. Fields without that annotation, such as
 * name, label, attributes and visible, are read under their own names. The two date fields are
 * parsed by DateTimeJsonDeserializer instead of Jackson's default date handling.
 */
package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordeTia.ws.impl.rest.json.deserializers.DateTimeJsonDeserializer;

import java.util.Date;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * A sys_glide_object row: a ServiceNow field type with its scalar type and length. Filled by
 * SncDataTypeListUnmarshaller through the setters (String, Integer and Date ones by reflection), or
 * from the REST API's JSON by the names annotated below.
 */
public class SncDataType implements SysIdAware {

    @JsonProperty("sys_id")
    private String sysId;
    private String name;
    private String label;
    /**
     * JSON key class_name.
     */
    @JsonProperty("class_name")
    private String className;
    private String attributes;
    @JsonProperty("scalar_type")
    private String scalarType;
    /**
     * Integer rather than int, so a missing length stays null instead of becoming 0.
     */
    @JsonProperty("scalar_length")
    private Integer scalarLength;
    @JsonProperty("sys_created_by")
    private String createdBy;
    /**
     * The date format is handled by DateTimeJsonDeserializer; changing the JSON key or removing
     * that annotation changes how the date is read.
     */
    @JsonProperty("sys_created_on")
    @JsonDeserialize(using = DateTimeJsonDeserializer.class)
    private Date createdOn;
    @JsonProperty("sys_updated_by")
    private String updatedBy;
    /**
     * Parsed the same way as createdOn, from sys_updated_on.
     */
    @JsonProperty("sys_updated_on")
    @JsonDeserialize(using = DateTimeJsonDeserializer.class)
    private Date updatedOn;
    /**
     * Nullable, so an absent sys_mod_count stays null.
     */
    @JsonProperty("sys_mod_count")
    private Integer modCount;
    /**
     * Primitive boolean, so a row without use_original_value leaves it false.
     */
    @JsonProperty("use_original_value")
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
