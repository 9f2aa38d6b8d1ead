/*
 * Models a single filter condition: a ConditionEntry, an operator and a value, plus a separate
 * valueAsString used for display. The value may be a scalar, an array or a collection.
 * getValueCount and getFirstValue branch on that shape with pattern-matching switches, while the
 * display methods read valueAsString. toString and canHoldEmptyString need entry to be set.
 */
package com.lordeTia.dao.filter;

import com.lordeTia.util.collections.CollectionUtils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ConditionItem implements Condition {

    private ConditionEntry entry;
    private ConditionOperator operator;
    /**
     * This holds the raw filter value; valueAsString is stored separately and is never derived
     * from it here.
     */
    private Object value;
    private Object valueAsString;

    public ConditionItem() {}

    public ConditionItem(ConditionEntry entry, ConditionOperator operator, Object value, Object valueAsString) {
        this.entry = entry;
        this.operator = operator;
        this.value = value;
        this.valueAsString = valueAsString;
    }

    public ConditionEntry getEntry() {
        return entry;
    }

    public void setEntry(ConditionEntry entry) {
        this.entry = entry;
    }

    public ConditionOperator getOperator() {
        return operator;
    }

    public void setOperator(ConditionOperator operator) {
        this.operator = operator;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValueAsString() {
        return valueAsString;
    }

    /**
     * java.lang.reflect.Array is used so that primitive arrays are joined too: int[] {1, 2} gives
     * "1, 2". A null valueAsString gives an empty string.
     */
    public String getValuesAsHumanReadableString() {
        if (valueAsString == null)
            return "";
        if (valueAsString.getClass().isArray()) {
            int length = Array.getLength(valueAsString);
            StringJoiner joiner = new StringJoiner(", ");
            for (int i = 0; i < length; i++)
                joiner.add(String.valueOf(Array.get(valueAsString, i)));
            return joiner.toString();
        }
        return valueAsString.toString();
    }

    public void setValueAsString(Object valueAsString) {
        this.valueAsString = valueAsString;
    }

    public int getValueCount() {
        // A primitive array does not match Object[], so an int[] falls to default and counts as 1.
        // An empty array or an empty collection counts as 0.
        return switch (value) {
           case null -> 0;
           case Object[] arr -> arr.length;
            case Collection<?> coll -> coll.size();
            default -> 1;
        };
    }

    public boolean canHoldEmptyString() {
        // This throws NullPointerException if entry has not been set.
        return entry.getType().canHoldEmptyString();
    }

    public Object getFirstValue() {
        return switch (value) {
            case null -> null;
            // An empty array gives null, the same result as a null value.
            case Object[] arr -> arr.length > 0 ? arr[0] : null;
            case Collection<?> coll -> CollectionUtils.getFirst(coll);
            default -> value;
        };
    }

    @Override
    public String toString() {
        String valueToPrint;

        // An array value prints each of its elements in parentheses, so String[] {"a", null} gives
        // ('a', ''). Any other value prints valueAsString instead, so a scalar value with no
        // valueAsString prints ''.
        if (value != null && value.getClass().isArray()) {
            valueToPrint = "(" + IntStream.range(0, Array.getLength(value))
                    .mapToObj(i -> Array.get(value, i))
                    .map(it -> "'" + (it == null ? "" : it.toString()) + "'")
                    .collect(Collectors.joining(", ")) + ")";
        } else {
            valueToPrint = "'" + (valueAsString != null ? valueAsString.toString() : "") + "'";
        }

        return "'" + entry.getColumnName() + "' " + operator + " " + valueToPrint;
    }

}
