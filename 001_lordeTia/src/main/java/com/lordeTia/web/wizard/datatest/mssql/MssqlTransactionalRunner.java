/*
 * Builds a TransactionalRunnerImpl for the given database type whose transactional work all runs
 * through a TransactionTemplateCallback wrapping the supplied JdbcTemplate. The nested executor
 * adapts plain Supplier and Runnable callbacks to the template's lambda form, ignoring the
 * argument the template passes to each lambda.
 */
package com.lordeTia.web.wizard.datatest.mssql;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.TransactionalRunnerImpl;
import com.lordeTia.mirrordb.transactions.TransactionalCallbackExecutor;
import com.lordeTia.util.spring.transactions.TransactionTemplateCallback;

import java.util.function.Supplier;

import org.springframework.jdbc.core.JdbcTemplate;

public class MssqlTransactionalRunner extends TransactionalRunnerImpl {

    public MssqlTransactionalRunner(JdbcTemplate jdbcTemplate, DatabaseType databaseType) {
        // The executor and its TransactionTemplateCallback are created here, so each runner gets
        // its own pair bound to this JdbcTemplate.
        super(databaseType, new CustomTransactionalCallbackExecutor(new TransactionTemplateCallback(jdbcTemplate)));
    }

    private static class CustomTransactionalCallbackExecutor implements TransactionalCallbackExecutor {
        private final TransactionTemplateCallback transactionTemplateCallback;

        private CustomTransactionalCallbackExecutor(TransactionTemplateCallback transactionTemplateCallback) {
            this.transactionTemplateCallback = transactionTemplateCallback;
        }

        @Override
        public <T> T queryInTransaction(Supplier<T> callback) {
            return transactionTemplateCallback.queryInTransaction(t -> callback.get());
        }

        @Override
        public <T> T queryInReadOnlyTransaction(Supplier<T> callback) {
            // Goes through the same queryInTransaction call as queryInTransaction above, so the
            // two methods behave alike here.
            return transactionTemplateCallback.queryInTransaction(t -> callback.get());
        }

        @Override
        public void runInTransaction(Runnable callback) {
            // A Runnable yields no result, so doInTransaction is used instead of
            // queryInTransaction.
            transactionTemplateCallback.doInTransaction(t -> callback.run());
        }
    }
}
