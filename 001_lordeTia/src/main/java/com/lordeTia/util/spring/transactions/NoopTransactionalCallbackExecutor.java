/*
 * Runs every callback directly on the calling thread with no transaction. The rollback variant
 * rolls nothing back and the read-only variants do not restrict writes; results and exceptions
 * pass straight through.
 */
package com.lordeTia.util.spring.transactions;

import java.util.function.Supplier;

public class NoopTransactionalCallbackExecutor implements TransactionalCallbackExecutor {

    @Override
    public <T> T queryInTransaction(Supplier<T> callback) {
        return callback.get();
    }

    @Override
    public <T> T queryInTransactionAndRollback(Supplier<T> callback) {
        return callback.get();
    }

    @Override
    public <T> T queryInReadOnlyTransaction(Supplier<T> callback) {
        return callback.get();
    }

    @Override
    public void runInTransaction(Runnable callback) {
        callback.run();
    }

    @Override
    public void runInReadOnlyTransaction(Runnable callback) {
        callback.run();
    }
}
