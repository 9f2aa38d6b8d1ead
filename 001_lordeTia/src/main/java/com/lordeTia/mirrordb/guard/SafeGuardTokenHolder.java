/*
 * Static access to a per-thread SafeGuardToken kept in a ThreadLocalHolder: the with overloads
 * pass a token and the code to run to that holder, and get and getAsString read the current value.
 */
package com.lordeTia.mirrordb.guard;

import com.lordeTia.util.thread.ThreadLocalHolder;

import java.util.function.Supplier;

public final class SafeGuardTokenHolder {

    private static final ThreadLocalHolder<SafeGuardToken> holder = new ThreadLocalHolder<>();

    private SafeGuardTokenHolder() {

    }

    public static SafeGuardToken get() {
        return holder.get();
    }

    public static String getAsString() {
        // Returns the constant's name, the form SafeGuardToken.from parses back, or null when no
        // token is held.
        SafeGuardToken safeGuardToken = holder.get();
        return safeGuardToken != null ? safeGuardToken.name() : null;
    }

    public static <T> T with(SafeGuardToken safeGuardToken, Supplier<T> supplier) {
        return holder.with(safeGuardToken, supplier);
    }

    public static void with(SafeGuardToken safeGuardToken, Runnable runnable) {
        holder.with(safeGuardToken, runnable);
    }

}
