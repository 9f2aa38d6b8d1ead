package com.lordeTia.util.spring.transactions;

import java.util.function.Supplier;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * The annotations act only through the Spring proxy; calling these methods from inside this bean
 * bypasses the transaction.
 */
@Component
public class SpringTransactionalCallbackExecutor implements TransactionalCallbackExecutor {

    /**
     * Will run a requested callback in transaction
     * Uses Spring's {@link Transactional} annotation.
     *
     * @param callback request argument for this method
     * @param <T> expected return data type
     * @return instance of data from executed callback
     */
    @Override
    @Transactional
    public <T> T queryInTransaction(Supplier<T> callback) {
        return callback.get();
    }

    /**
     * Will run a requested callback in transaction and marks it as "rollback" setting it's transaction status as rollback only
     * Uses Spring's {@link TransactionAspectSupport} to set current transaction status.
     *
     * @param callback request argument for this method
     * @param <T> expected return data type
     * @return instance of data from executed callback
     */
    @Override
    @Transactional
    public <T> T queryInTransactionAndRollback(Supplier<T> callback) {
        // Marked before the callback runs, so its changes are rolled back even when it returns
        // normally. Without an active transaction this call throws.
        TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        return callback.get();
    }

    /**
     * Will run a requested callback in read only transaction. Can be used for queries where there
     * is a need to avoid accidental usage of CUD statements
     * Uses Spring's {@link Transactional} annotation.
     *
     * @param callback request argument for this method
     * @param <T> expected return data type
     * @return instance of data from executed callback
     */
    @Override
    @Transactional(readOnly = true)
    public <T> T queryInReadOnlyTransaction(Supplier<T> callback) {
        return callback.get();
    }

    /**
     * Will run a requested callback in transaction
     * Uses Spring's {@link Transactional} annotation.
     *
     * @param callback request argument for this method
     */
    @Override
    @Transactional
    public void runInTransaction(Runnable callback) {
        callback.run();
    }

    /**
     * Will run a requested callback in read only transaction. Can be used for queries where there
     * is a need to avoid accidental usage of CUD statements
     * Uses Spring's {@link Transactional} annotation.
     *
     * @param callback request argument for this method
     */
    @Override
    @Transactional(readOnly = true)
    public void runInReadOnlyTransaction(Runnable callback) {
        callback.run();
    }
}
