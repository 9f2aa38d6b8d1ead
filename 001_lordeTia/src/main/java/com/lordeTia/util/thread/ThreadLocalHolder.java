/*
 * Wraps a ThreadLocal so code can run with a value set for the current thread only for a while.
 * The previous state comes back afterwards, even when the code throws.
 */
package com.lordeTia.util.thread;

import java.util.function.Supplier;

/**
 * Holds a thread local value and allows running code with a temporarily set value
 */
public class ThreadLocalHolder<T> {

    private final ThreadLocal<T> holder = new ThreadLocal<>();

    public T get() {
        return holder.get();
    }

    public void set(T value) {
        holder.set(value);
    }

    public void remove() {
        holder.remove();
    }

    public <U> U with(T withValue, Supplier<U> supplier) {
        T originalValue = holder.get();

        try {
            holder.set(withValue);

            return supplier.get();
        } finally {

            // A null prior value is removed rather than set, so no entry stays behind. Nesting
            // with(b) inside with(a) restores a first, then clears the value.
            if(originalValue != null) {
                holder.set(originalValue);
            } else {
                holder.remove();
            }
        }
    }

    /**
     * @see #with(Object, Supplier)
     */
    public void with(T safeGuardToken, Runnable runnable) {
        with(safeGuardToken, () -> { runnable.run(); return null; });
    }
}
