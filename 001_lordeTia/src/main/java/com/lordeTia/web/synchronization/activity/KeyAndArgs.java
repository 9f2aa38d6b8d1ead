/*
 * Holds a localization key and its message arguments. A null varargs array is stored as an empty
 * array, so args() never returns null, while the key itself is kept as given.
 */
package com.lordeTia.web.synchronization.activity;

import java.util.Objects;

/**
 * String localization key and its arguments.
 */
public class KeyAndArgs {

    private final String key;
    private final Object[] args;

    public KeyAndArgs(String key, Object... args) {
        this.key = key;
        this.args = Objects.requireNonNullElseGet(args, () -> new Object[]{});
    }

    public KeyAndArgs(String key) {
        this(key, new Object[]{});
    }

    public String key() {
        return key;
    }

    public Object[] args() {
        return args;
    }
}
