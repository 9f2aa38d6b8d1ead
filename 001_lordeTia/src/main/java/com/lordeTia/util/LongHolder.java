/*
 * A mutable Long counter that starts at zero and is stepped by one or by an int amount.
 */
package com.lordeTia.util;

public class LongHolder extends ObjectHolder<Long> {
    public LongHolder() {
        super(0L);
    }

    public void increment() {
        increment(1);
    }

    public void increment(int increment) {
        // The int step widens to long. A null held value fails when it is unboxed.
        this.setValue(this.getValue() + increment);
    }

    @Override
    public void setValue(Long value) {
        super.setValue(value);
    }

    @Override
    public String toString() {
        return getValue() != null ? getValue().toString() : "";
    }
}
