/*
 * Holds one column mapping: an id, the source column name, its mapped column name, a ServiceNow
 * type, a default type, a type mapping and a display-value flag, as plain get and set properties.
 */
package com.lordeTia.web.synchronization.form;

public class MappingForm {

    private Long id;
    private String columnName;
    private String columnNameMapping;
    private String serviceNowType;
    private String defaultType;
    private String typeMapping;
    /**
     * A primitive, so the no-argument constructor leaves it false.
     */
    private boolean isForDisplayValue;

    public MappingForm(){
    }

    /**
     * Delegates with the display-value flag set to false.
     */
    public MappingForm(Long id, String name, String serviceNowType, String defaultType, String typeMapping, String columnNameMapping) {
        this(id, name, serviceNowType, defaultType, typeMapping, columnNameMapping, false);
    }

    /**
     * The parameter order differs from the field order: name fills columnName and
     * columnNameMapping comes last, so callers must not swap the two strings.
     */
    public MappingForm(Long id, String name, String serviceNowType, String defaultType, String typeMapping, String columnNameMapping, boolean isForDisplayValue) {
        this.id = id;
        this.columnName = name;
        this.serviceNowType = serviceNowType;
        this.defaultType = defaultType;
        this.typeMapping = typeMapping;
        this.isForDisplayValue = isForDisplayValue;
        this.columnNameMapping = columnNameMapping;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getServiceNowType() {
        return serviceNowType;
    }

    public void setServiceNowType(String serviceNowType) {
        this.serviceNowType = serviceNowType;
    }

    public String getTypeMapping() {
        return typeMapping;
    }

    public void setTypeMapping(String typeMapping) {
        this.typeMapping = typeMapping;
    }

    public boolean isForDisplayValue() {
        return isForDisplayValue;
    }

    /**
     * The setter name pairs with isForDisplayValue, so the bean property is forDisplayValue.
     */
    public void setForDisplayValue(boolean forDisplayValue) {
        isForDisplayValue = forDisplayValue;
    }

    public String getDefaultType() {
        return defaultType;
    }

    public void setDefaultType(String defaultType) {
        this.defaultType = defaultType;
    }

    public String getColumnNameMapping() {
        return columnNameMapping;
    }

    public void setColumnNameMapping(String columnNameMapping) {
        this.columnNameMapping = columnNameMapping;
    }
}
