/*
 * Retry implementation that calls the action exactly once and ignores the caller context; any
 * exception propagates unchanged to the caller.
 */
package com.lordeTia.mirrordb.retry;

import java.util.function.Supplier;

public class NoopRetry implements Retry {

    @Override
    public void run(Runnable runnable) {
        runnable.run();
    }

    @Override
    public void run(Runnable runnable, CallerContext callerContext) {
        runnable.run();
    }

    @Override
    public <T> T query(Supplier<T> supplier) {
        return supplier.get();
    }

    @Override
    public <T> T query(Supplier<T> supplier, CallerContext callerContext) {
        return supplier.get();
    }
}
