/*
 * Contract for running callbacks in or outside a transaction, with Runnable and Supplier forms and
 * separate entry points for DDL and copy/merge work.
 */
package com.lordeTia.mirrordb;

import java.util.function.Supplier;

public interface TransactionalRunner {
    void runDDL(Runnable transactionCallback);
    void runInTransaction(Runnable transactionCallback);
    void runCopyOrMerge(Runnable transactionCallback);

    <T> T queryInTransaction(Supplier<T> transactionCallback);
    <T> T queryCopyOrMerge(Supplier<T> transactionCallback);
    <T> T queryInReadOnlyTransaction(Supplier<T> transactionCallback);
}
