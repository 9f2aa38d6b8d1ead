/*
 * Spring Retry policy that permits another attempt only when the last failure contains an SQL
 * exception that the checker deems retryable. It opens its own RetryContextSupport per retry, so
 * registered throwables are available to canRetry.
 */
package com.lordeTia.mirrordb.retry;

import com.lordeTia.util.lang.ExceptionUtils;

import java.sql.SQLException;
import java.util.List;

import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryPolicy;
import org.springframework.retry.context.RetryContextSupport;

/**
 * Retry checker for database exceptions.
 *
 * Looks for retryable SQL exceptions, including nested ones.
 */
public class DefaultRetryPolicy implements RetryPolicy {

    private final ExceptionChecker exceptionChecker;

    public DefaultRetryPolicy(ExceptionChecker exceptionChecker) {
        this.exceptionChecker = exceptionChecker;
    }

    @Override
    public boolean canRetry(RetryContext context) {
        Throwable t = context.getLastThrowable();

        //
        // No failure registered yet.
        if (t == null) {
            return true;
        }

        //
        // Look for SQL exceptions.
        List<Object> exceptionsByType = ExceptionUtils.findExceptionsByTypeIncludingNested(t, SQLException.class);
        // Each SQL exception found is handed to the checker, which searches its nested causes
        // again; one match is enough.
        for (Object it : exceptionsByType) {
            if (it instanceof Throwable && exceptionChecker.isRetryable((Throwable) it)) {
                return true;
            }
        }
        // No SQL exception, or none with a listed state, ends retrying.
        return false;
    }

    @Override
    public RetryContext open(RetryContext parent) {
        return new RetryContextSupport(parent);
    }

    @Override
    public void close(RetryContext context) {
        // noop
    }

    @Override
    public void registerThrowable(RetryContext context, Throwable throwable) {
        if (context instanceof RetryContextSupport) {
            ((RetryContextSupport) context).registerThrowable(throwable);
        }
    }
}
