package com.lordeTia.mirrordb.guard;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

/**
 * Enforces {@link SafeGuard} on mirror database proxies: a method marked {@link UnsafeOperation}
 * runs only while the current thread holds a {@link SafeGuardToken}, or when its {@link SafeIf} /
 * {@link SafeIfEmpty} parameters show the call changes nothing. Every other method runs
 * unchecked.
 */
@Component("safeGuardMethodInterceptor")
public class SafeGuardMethodInterceptor implements MethodInterceptor {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final SafeIfHandler safeIfHandler = new SafeIfHandler();

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Method method = invocation.getMethod();
        if (AnnotationUtils.findAnnotation(method, UnsafeOperation.class) != null) {
            SafeGuardToken token = SafeGuardTokenHolder.get();
            if (token != null) {
                logger.debug("Unsafe operation {} allowed: {}", method.getName(), token.reason());
            } else if (!safeIfHandler.parametersAreSafe(method, invocation)) {
                throw new SafeGuardException("Operation '" + method.getName()
                        + "' modifies or deletes mirrored data and is not allowed without a safe guard token.");
            }
        }
        return invocation.proceed();
    }
}
