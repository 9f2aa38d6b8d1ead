/*
 * Runs a database action through a Spring RetryTemplate. Before each repeat attempt it logs the
 * previous failure, checks the sync run for interruption, and lets every registered handler react
 * using the caller's context. Runnables are adapted into suppliers that return null, so both entry
 * points share one retry loop. Overloads without a context use CallerContext.DEFAULT.
 */
package com.lordeTia.mirrordb.retry;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;

import java.util.List;
import java.util.function.Supplier;

import org.springframework.retry.support.RetryTemplate;

public class DefaultRetry implements Retry {

    private final TaskLogger taskLogger;
    private final RetryTemplate retryTemplate;
    private final SyncRunInterruptionChecker interruptionChecker;
    private final List<RetryHandler> retryHandlers;

    public DefaultRetry(TaskLogger taskLogger,
                        RetryTemplate retryTemplate,
                        SyncRunInterruptionChecker interruptionChecker,
                        List<RetryHandler> retryHandlers) {
        this.taskLogger = taskLogger;
        this.retryTemplate = retryTemplate;
        this.interruptionChecker = interruptionChecker;
        this.retryHandlers = retryHandlers;
    }

    @Override
    public void run(Runnable runnable) {
        run(runnable, CallerContext.DEFAULT);
    }

    @Override
    public void run(Runnable runnable, CallerContext callerContext) {
        query(() -> {
            runnable.run();
            return null;
        }, callerContext);
    }

    @Override
    public <T> T query(Supplier<T> supplier) {
        return query(supplier, CallerContext.DEFAULT);
    }

    @Override
    public <T> T query(Supplier<T> supplier, CallerContext callerContext) {
        return retryTemplate.execute(context -> {
            // The retry count is the number of failed attempts so far, so the first attempt (count
            // 0) skips this block. For example, the second attempt sees count 1 and the exception
            // from the first.
            if (context.getRetryCount() >= 1) {
                Exception ex = (Exception) context.getLastThrowable();
                taskLogger.logStackTrace(ex);
                taskLogger.logWarning("Retrying database transaction (retry #%s)", context.getRetryCount(), getClass());
                interruptionChecker.check();
                // Handlers run in list order, after the interruption check and before the supplier
                // is called again.
                retryHandlers.forEach(retryHandler -> retryHandler.handle(ex, callerContext));
            }
            return supplier.get();
        });
    }
}
