/*
 * Immutable value holding one type conversion as three strings: fromType, toType and toDefault.
 * All three are set once in the constructor and only read afterwards.
 */
package com.lordeTia.dao;

public class TypeConversion {

    private final String fromType;
    private final String toType;
    private final String toDefault;

    public TypeConversion(String fromType, String toType, String toDefault) {
        this.fromType = fromType;
        this.toType = toType;
        this.toDefault = toDefault;
    }

    public String getFromType() {
        return fromType;
    }

    public String getToType() {
        return toType;
    }

    public String getToDefault() {
        return toDefault;
    }
}
