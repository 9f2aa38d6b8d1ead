/*
 * A mutable Integer counter that starts at zero and is stepped by one or by any amount.
 */
package com.lordeTia.util;

public class IntegerHolder extends ObjectHolder<Integer> {
    public IntegerHolder() {
        super(0);
    }

    public void increment() {
        increment(1);
    }

    public void increment(int increment) {
        // The held value is unboxed here, so a null set earlier through setValue throws
        // NullPointerException.
        this.setValue(this.getValue() + increment);
    }

    @Override
    public void setValue(Integer value) {
        super.setValue(value);
    }

    @Override
    public String toString() {
        return getValue() != null ? getValue().toString() : "";
    }
}
