package com.lordeTia.dao;

/**
 * A mutable box with a public field, for values that lambdas must change.
 */
public class ValueHolder<T> {

    public T value;

    public ValueHolder(T value) {
        this.value = value;
    }
}
