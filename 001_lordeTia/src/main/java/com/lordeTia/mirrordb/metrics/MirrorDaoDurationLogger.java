/*
 * AOP interceptor, registered under the name the proxy factory looks up, that times each proxied
 * call and reports it by method name. Successful calls pass their duration to the metrics adder
 * and, optionally, to the log. Calls that throw an Exception are counted as errors and rethrown.
 */
package com.lordeTia.mirrordb.metrics;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

@Component(MirrorDaoDurationLogger.BEAN_NAME)
public class MirrorDaoDurationLogger implements MethodInterceptor {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    public static final String BEAN_NAME = "mirrorDaoDurationLogger";
    /**
     * Calls to these methods pass straight through with no timing or metrics.
     */
    private static final ImmutableSet<String> excludes = ImmutableSet.of("afterPropertiesSet");
    private final MirrorDaoMetricsAdder mirrorDaoMetricsAdder;
    private final PropertiesAccessor propertiesAccessor;

    public MirrorDaoDurationLogger(@Qualifier("mirrorDaoMetricsAdder") MirrorDaoMetricsAdder mirrorDaoMetricsAdder,
                                   PropertiesAccessor propertiesAccessor) {
        this.mirrorDaoMetricsAdder = mirrorDaoMetricsAdder;
        this.propertiesAccessor = propertiesAccessor;
    }

    public Object invoke(MethodInvocation invocation) throws Throwable {
        String group = invocation.getMethod().getName();
        if (excludes.contains(group)) {
            return invocation.proceed();
        }

        // Both switches are read on every call, defaulting to capturing metrics and not logging.
        boolean captureMetrics = propertiesAccessor.getBooleanProperty("mirror.database.captureMetrics", true);
        boolean logDuration = propertiesAccessor.getBooleanProperty("mirror.database.logDuration", false);
        try {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            Object result = invocation.proceed();
            stopWatch.stop();
            // A failed call never gets here and records only an error in the catch below.
            if (captureMetrics) {
                mirrorDaoMetricsAdder.add(stopWatch.getTotalTimeMillis(), group);
            }
            if (logDuration) {
                logger.info("Duration of {}: {}ms", group, stopWatch.getTotalTimeMillis());
            }

            return result;
        } catch (Exception e) {
            if (captureMetrics) {
                mirrorDaoMetricsAdder.addError(group);
            }
            throw e;
        }
    }
}
