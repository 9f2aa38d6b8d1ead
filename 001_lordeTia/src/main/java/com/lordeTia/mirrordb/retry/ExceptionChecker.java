/*
 * Decides retryability by comparing the SQL state of SQL exceptions found in a throwable against a
 * fixed set of configured states.
 */
package com.lordeTia.mirrordb.retry;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.util.lang.ExceptionUtils;

import java.sql.SQLException;
import java.util.List;

public class ExceptionChecker {

    private final ImmutableSet<String> retryOn;

    public ExceptionChecker(ImmutableSet<String> retryOn) {
        this.retryOn = retryOn;
    }

    public boolean isRetryable(Throwable t) {
        //
        // Look for SQL exceptions.
        List<Object> exceptionsByType = ExceptionUtils.findExceptionsByTypeIncludingNested(t, SQLException.class);
        for (Object it : exceptionsByType) {
            // Uses an exact string match on the SQL state; the first matching exception returns
            // true.
            if (it instanceof SQLException && retryOn.contains(((SQLException) it).getSQLState())) {
                return true;
            }
        }
        return false;
    }
}
