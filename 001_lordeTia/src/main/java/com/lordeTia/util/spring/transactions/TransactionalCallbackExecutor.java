package com.lordeTia.util.spring.transactions;

import java.util.function.Supplier;

/**
 * Implementations may ignore transactions entirely (the no-op one runs callbacks directly), so
 * callers must not rely on rollback. The Spring one needs a proxied bean and an active transaction
 * manager.
 */
public interface TransactionalCallbackExecutor {

    /**
     * Will run a requested callback in transaction
     *
     * @param callback request argument for this method
     * @param <T> expected return data type
     * @return instance of data from executed callback
     */
    <T> T queryInTransaction(Supplier<T> callback);

    /**
     * Will run a requested callback in transaction and marks it as "rollback" setting it's transaction status on rollback only
     *
     * @param callback request argument for this method
     * @param <T> expected return data type
     * @return instance of data from executed callback
     */
    <T> T queryInTransactionAndRollback(Supplier<T> callback);

    /**
     * Will run a requested callback in read only transaction. Can be used for queries where there
     * is a need to avoid accidental usage of CUD statements
     *
     * @param callback request argument for this method
     * @param <T> expected return data type
     * @return instance of data from executed callback
     */
    <T> T queryInReadOnlyTransaction(Supplier<T> callback);

    /**
     * Will run a requested callback in transaction
     *
     * @param callback request argument for this method
     */
    void runInTransaction(Runnable callback);

    /**
     * Will run a requested callback in read only transaction. Can be used for queries where there
     * is a need to avoid accidental usage of CUD statements
     *
     * @param callback request argument for this method
     */
    void runInReadOnlyTransaction(Runnable callback);
}
