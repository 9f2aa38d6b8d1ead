/*
 * Contract for running a callback in a transaction, either returning its value or returning
 * nothing.
 */
package com.lordeTia.mirrordb.transactions;

import java.util.function.Supplier;

public interface TransactionalCallbackExecutor {

    <T> T queryInTransaction(Supplier<T> callback);

    <T> T queryInReadOnlyTransaction(Supplier<T> callback);

    void runInTransaction(Runnable callback);
}
