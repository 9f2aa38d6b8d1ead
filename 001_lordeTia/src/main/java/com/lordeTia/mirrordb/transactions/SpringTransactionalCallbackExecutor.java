/*
 * Runs callbacks inside Spring transactions on the mirrorTransactionManager bean, joining a
 * current transaction or starting one (REQUIRED), and returns the callback's result unchanged. The
 * annotations apply only when calls go through the Spring proxy.
 */
package com.lordeTia.mirrordb.transactions;

import java.util.function.Supplier;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class SpringTransactionalCallbackExecutor implements TransactionalCallbackExecutor {

    @Override
    @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED)
    public <T> T queryInTransaction(Supplier<T> callback) {
        return callback.get();
    }

    /**
     * readOnly marks a transaction started here as read-only.
     */
    @Override
    @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED, readOnly = true)
    public <T> T queryInReadOnlyTransaction(Supplier<T> callback) {
        return callback.get();
    }

    @Override
    @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED)
    public void runInTransaction(Runnable callback) {
        callback.run();
    }
}
