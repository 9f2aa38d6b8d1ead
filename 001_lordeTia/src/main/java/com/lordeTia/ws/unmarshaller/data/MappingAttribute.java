/*
 * Pairs a target attribute name with the class its raw value is to be converted to; the
 * one-argument constructor defaults that class to String.class. Both fields are final.
 */
package com.lordeTia.ws.unmarshaller.data;

public class MappingAttribute {
    private final String attributeName;
    private final Class<?> convertToClass;

    public MappingAttribute(String attributeName, Class<?> convertToClass) {
        this.attributeName = attributeName;
        this.convertToClass = convertToClass;
    }

    public MappingAttribute(String attributeName) {
        this(attributeName, String.class);
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Class<?> getConvertToClass() {
        return convertToClass;
    }
}
