/*
 * Immutable pair of the bytes-per-char count and the length unit that the parser attaches to each
 * fallback; the count is null when the XML gives none.
 */
package com.lordeTia.mirrordb.conversion.definition.parser;

public class LengthDefinition {
    private final Integer bytesPerChar;
    private final LengthUnit unit;

    public LengthDefinition(Integer bytesPerChar, LengthUnit unit) {
        this.bytesPerChar = bytesPerChar;
        this.unit = unit;
    }

    public Integer bytesPerChar() {
        return bytesPerChar;
    }

    public LengthUnit unit() {
        return unit;
    }

    @Override
    public String toString() {
        return "LengthDefinition{" +
                "bytesPerChar=" + bytesPerChar +
                ", unit=" + unit +
                '}';
    }
}
