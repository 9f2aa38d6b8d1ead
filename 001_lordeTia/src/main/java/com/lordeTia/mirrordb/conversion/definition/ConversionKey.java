package com.lordeTia.mirrordb.conversion.definition;

/**
 * Key of a conversion rule: a ServiceNow type name, optionally narrowed to one column name. A null
 * column name makes the rule apply to every column of that type.
 */
public record ConversionKey(String snowTypeName, String columnName) {

    @Override
    public String toString() {
        return columnName == null ? snowTypeName : snowTypeName + "[" + columnName + "]";
    }
}
