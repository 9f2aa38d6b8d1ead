/*
 * Runs actions or value-returning queries under a retry strategy, optionally with a caller
 * context.
 */
package com.lordeTia.mirrordb.retry;

import java.util.function.Supplier;

public interface Retry {

    void run(Runnable runnable);

    void run(Runnable runnable, CallerContext callerContext);

    <T> T query(Supplier<T> supplier);

    <T> T query(Supplier<T> supplier, CallerContext callerContext);
}
