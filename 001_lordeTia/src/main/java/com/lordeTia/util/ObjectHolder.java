package com.lordeTia.util;

/**
 * A mutable box, for values that lambdas and callbacks must set.
 */
public class ObjectHolder<T> {

    private T value;

    public ObjectHolder() {
    }

    public ObjectHolder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
