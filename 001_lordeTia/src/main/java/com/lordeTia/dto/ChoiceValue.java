/*
 * Immutable choice option with value, label and an optional sequence used for ordering; the
 * two-argument constructor leaves the sequence null.
 */
package com.lordeTia.dto;

public record ChoiceValue(String value, String label, Integer sequence) {
    public ChoiceValue (String value, String label) {
        this(value, label, null);
    }

    @Override
    public String toString() {
        return "ChoiceValue{" +
                "value='" + value + '\'' +
                ", label='" + label + '\'' +
                ", sequence='" + sequence + '\'' +
                '}';
    }
}
