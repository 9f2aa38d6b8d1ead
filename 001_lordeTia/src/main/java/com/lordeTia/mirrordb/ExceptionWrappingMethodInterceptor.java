/*
 * AOP interceptor that rethrows a Throwable unchanged when ExceptionUtils.findExceptionByType
 * locates a MirrorDatabaseException in it, and otherwise wraps it in a new MirrorDatabaseException
 * with the original message, or a fixed text when that message is null.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.util.lang.ExceptionUtils;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class ExceptionWrappingMethodInterceptor implements MethodInterceptor {

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        try {
            return invocation.proceed();
        } catch (Throwable t) {
            if (ExceptionUtils.findExceptionByType(t, MirrorDatabaseException.class) != null) {
                throw t;
            } else {
                throw new MirrorDatabaseException(t.getMessage() != null ? t.getMessage() : "Mirror DB related error.", t);
            }
        }
    }
}
