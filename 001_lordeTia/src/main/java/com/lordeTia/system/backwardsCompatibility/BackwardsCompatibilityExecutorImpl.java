/*
 * Runs the BackwardsCompatibility beans registered for a lifecycle point, either all of them or
 * one named bean. Beans are filtered by execution point, and their finished flags are loaded from
 * configuration in one call. Each bean whose flag is not true runs ensure and then has its flag
 * set to true. Synchronous beans run on the calling thread; asynchronous ones run on a new
 * single-thread executor with the caller's security context copied in.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.service.config.ConfigService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class BackwardsCompatibilityExecutorImpl implements BackwardsCompatibilityExecutor {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ApplicationContext context;
    private final ConfigService configService;

    @Autowired
    public BackwardsCompatibilityExecutorImpl(ApplicationContext context) {
        this.context = context;
        this.configService = context.getBean(ConfigService.class);
    }

    @Override
    public void run(BackwardsCompatibilityExecutionPoint executionPoint) {
        runInternal(null, executionPoint);
    }

    @Override
    public void run(String beanName, BackwardsCompatibilityExecutionPoint executionPoint) {
        runInternal(beanName, executionPoint);
    }

    private void runInternal(String beanName, BackwardsCompatibilityExecutionPoint executionPoint) {
        List<BackwardsCompatibility> beans;
        // A named bean is still filtered by execution point below, so naming a bean registered for
        // a different point runs nothing.
        if (beanName != null) {
            beans = List.of(context.getBean(beanName, BackwardsCompatibility.class));
        } else {
            beans = new ArrayList<>(context.getBeansOfType(BackwardsCompatibility.class).values());
            // Sorted ascending by getOrder. List.sort is stable, so beans with equal order keep
            // the map's iteration order.
            beans.sort(Comparator.comparing(BackwardsCompatibility::getOrder));
        }
        logger.info("Executing backwards compatibility services at '{}' executionPoint.", executionPoint);
        List<BackwardsCompatibility> eligibleBeans = beans.stream().filter(it -> it.getExecutionPoint() == executionPoint).toList();

        Map<String, String> isFinishedProperties = configService.loadByKeysAsMap(eligibleBeans.stream().map(BackwardsCompatibility::getIsFinishedPropertyKey).collect(Collectors.toList()));

        for (BackwardsCompatibility backwardsCompatibility : eligibleBeans) {

            String isFinishedPropertyKey = backwardsCompatibility.getIsFinishedPropertyKey();

            String isFinishedPropertyValue = isFinishedProperties.get(isFinishedPropertyKey);

            // Only a value that parses as true skips the bean. A missing, empty or any other
            // value, such as "yes", lets it run.
            if (isFinishedPropertyValue != null && !"".equals(isFinishedPropertyValue) && Boolean.parseBoolean(isFinishedPropertyValue)) {
                logger.info("Not executing {} because it was already executed in the past.", backwardsCompatibility.getName());
                continue;
            }

            logger.info("Executing {}.", backwardsCompatibility.getName());
            // The flag is written only after ensure returns normally, so a failing ensure runs
            // again the next time this point is executed. A synchronous failure propagates and
            // stops the beans after it; an asynchronous one is only logged.
            runIt(backwardsCompatibility, prepareRunnable(backwardsCompatibility, () -> {
                backwardsCompatibility.ensure();
                configService.createOrUpdateProperty(isFinishedPropertyKey, Boolean.TRUE.toString());
            }));
        }

        logger.info("Finished executing backwards compatibility services");
    }


    private Runnable prepareRunnable(BackwardsCompatibility backwardsCompatibility, Runnable runnable) {
        // The context is captured on the calling thread when the runnable is built, before any
        // hand-off to another thread.
        SecurityContext securityContext = SecurityContextHolder.getContext();
        return () -> {
            if (backwardsCompatibility.isAsync()) {
                // Async runs get the caller's security context.
                SecurityContextHolder.setContext(securityContext);
            }

            try {

                runnable.run();
            } finally {
                // Cleared after async runs so the worker thread does not keep the caller's
                // context. Synchronous runs never set or clear the holder.
                if (backwardsCompatibility.isAsync()) {
                    SecurityContextHolder.clearContext();
                }
            }
        };
    }

    private void runIt(BackwardsCompatibility backwardsCompatibility, Runnable runnable) {
        if (!backwardsCompatibility.isAsync()) {
            runnable.run();
        } else {
            CompletableFuture
                    .runAsync(runnable, Executors.newSingleThreadExecutor())
                    .exceptionally(ex -> {
                        logger.warn("Backward compatibility {} failed.", backwardsCompatibility.getName(), ex);
                        return null;
                    });
        }
    }
}
