/*
 * A mutable bean describing one exported column. Every field starts null and is filled through its
 * setter, and each getter returns what was last set. Most fields come in pairs, one for the column
 * and one for its display-value column: mapping with mappingDisplayValue, nameMapping with
 * nameMappingDisplayValue, and order with orderDisplayValue.
 */
package com.lordeTia.service.export.dto;

/**
 * One column of an exported synchronization, with its name, type and order mappings and those of
 * its display value ("dv_") column.
 */
public class ExportedColumn {

    private String name;
    private String type;
    /**
     * A boxed Integer, so an absent length stays null rather than reading as 0.
     */
    private Integer length;
    private String mapping;
    private String mappingDisplayValue;
    private String nameMapping;
    private String nameMappingDisplayValue;
    /**
     * Boxed Long, so null means the order is not set. Code that sorts or unboxes these values must
     * handle null.
     */
    private Long order;
    private Long orderDisplayValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public String getMapping() {
        return mapping;
    }

    public void setMapping(String mapping) {
        this.mapping = mapping;
    }

    public String getMappingDisplayValue() {
        return mappingDisplayValue;
    }

    public void setMappingDisplayValue(String mappingDisplayValue) {
        this.mappingDisplayValue = mappingDisplayValue;
    }

    public String getNameMapping() {
        return nameMapping;
    }

    public void setNameMapping(String nameMapping) {
        this.nameMapping = nameMapping;
    }

    public String getNameMappingDisplayValue() {
        return nameMappingDisplayValue;
    }

    public void setNameMappingDisplayValue(String nameMappingDisplayValue) {
        this.nameMappingDisplayValue = nameMappingDisplayValue;
    }

    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }

    public Long getOrderDisplayValue() {
        return orderDisplayValue;
    }

    public void setOrderDisplayValue(Long orderDisplayValue) {
        this.orderDisplayValue = orderDisplayValue;
    }
}
