/*
 * Length units for column sizes; from matches the names case-insensitively by upper-casing the
 * input first.
 */
package com.lordeTia.mirrordb.conversion.definition.parser;

public enum LengthUnit {
    CHAR,
    BYTE;

    public static LengthUnit from(String value) {
        return LengthUnit.valueOf(value.toUpperCase());
    }
}
