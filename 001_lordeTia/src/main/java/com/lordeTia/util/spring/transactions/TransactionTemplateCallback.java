/*
 * Runs JDBC work inside a programmatic transaction built on the JdbcTemplate's own data source and
 * hands that same template to each action. The void variant goes through the returning one, so
 * both share one commit and rollback path.
 */
package com.lordeTia.util.spring.transactions;

import java.util.function.Consumer;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;

/**
 * Transaction callback delegating the work to {@link TransactionTemplate}
 */
public class TransactionTemplateCallback {

    private final TransactionTemplate transactionTemplate;
    private final JdbcTemplate jdbcTemplate;

    public TransactionTemplateCallback(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        // The check fails fast at construction, before a transaction manager could be built on a
        // missing data source.
        Assert.notNull(jdbcTemplate.getDataSource(), "JdbcTemplate data source must not be null");
        this.transactionTemplate = new TransactionTemplate(new DataSourceTransactionManager(jdbcTemplate.getDataSource()));
    }

    /**
     * @see TransactionTemplateCallback#queryInTransaction(Function)
     */
    public void doInTransaction(final Consumer<JdbcTemplate> action) {
        // Returning null adapts the consumer to the function form, and the result is discarded.
        queryInTransaction(it -> {
            action.accept(it);
            return null;
        });
    }

    /**
     * Runs the action with the JDBC template inside a transaction and returns its result.
     */
    public <T> T queryInTransaction(final Function<JdbcTemplate, T> action) {
        // TransactionTemplate commits when the action returns and rolls back when it throws a
        // runtime exception. The status is not passed to the action, so the action cannot mark the
        // transaction rollback-only itself.
        return transactionTemplate.execute(new TransactionCallback<>() {
            public @Nullable T doInTransaction(TransactionStatus status) {
                return action.apply(jdbcTemplate);
            }
        });
    }
}
