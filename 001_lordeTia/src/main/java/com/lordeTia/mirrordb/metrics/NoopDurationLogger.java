/*
 * MethodInterceptor that simply proceeds with each call, adding no timing, metrics or logging.
 */
package com.lordeTia.mirrordb.metrics;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class NoopDurationLogger implements MethodInterceptor {

    public Object invoke(MethodInvocation invocation) throws Throwable {
        return invocation.proceed();
    }
}
