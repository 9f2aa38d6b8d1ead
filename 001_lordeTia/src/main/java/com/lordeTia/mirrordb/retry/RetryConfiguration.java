/*
 * Wires the mirror database retry machinery. It builds a RetryTemplate that combines an attempt
 * limit, SQL-state checks and exponential backoff, and an exception checker from the configured
 * retry states. It also picks the Retry bean for the current mirror database. That bean is a
 * DefaultRetry only when the mirror type is a database and retry states are configured; otherwise
 * it is a NoopRetry that runs each action once.
 */
package com.lordeTia.mirrordb.retry;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.RetryPolicy;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.backoff.ThreadWaitSleeper;
import org.springframework.retry.policy.CompositeRetryPolicy;
import org.springframework.retry.policy.MaxAttemptsRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.retry.support.RetryTemplateBuilder;

@Configuration
public class RetryConfiguration {

    @Autowired
    private MirrorDbConfiguration mirrorDbConfiguration;

    @Value("${mirror.jdbc.retry.maxAttempts:3}")
    private int maxAttempts;
    @Value("${mirror.jdbc.retry.backoff.interval:2}") // seconds
    private int backOffInterval;
    @Value("${mirror.jdbc.retry.backoff.multiplier:3}")
    private int backOffMultiplier;

    @Bean
    public RetryTemplate retryTemplate(ExceptionChecker exceptionChecker, TaskLogger taskLogger) {
        ExponentialBackOffPolicy backOffPolicy = backOffPolicy(taskLogger);

        // A composite policy is pessimistic by default: a retry happens only when both the attempt
        // limit and the SQL-state check allow it.
        CompositeRetryPolicy policy = new CompositeRetryPolicy();
        policy.setPolicies(new RetryPolicy[]{
                new MaxAttemptsRetryPolicy(maxAttempts),
                new DefaultRetryPolicy(exceptionChecker)
        });

        RetryTemplateBuilder builder = new RetryTemplateBuilder();
        builder.customBackoff(backOffPolicy);
        builder.customPolicy(policy);
        return builder.build();
    }

    private ExponentialBackOffPolicy backOffPolicy(TaskLogger taskLogger) {
        ExponentialBackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();
        backOffPolicy.setInitialInterval(backOffInterval * 1000L);
        backOffPolicy.setMultiplier(backOffMultiplier);
        // Waits grow by the multiplier but are capped at 30 seconds. With the defaults they are
        // 2s, 6s, 18s, then 30s, and three attempts use only the first two.
        backOffPolicy.setMaxInterval(30 * 1000L);
        backOffPolicy.setSleeper(new ThreadWaitSleeper() {
            @Override
            public void sleep(long backOffPeriod) throws InterruptedException {
                // Integer division logs whole seconds, so 2000 ms prints as 2.
                taskLogger.logWarning("Waiting %ss before re-trying database transaction.", backOffPeriod / 1000, getClass());
                super.sleep(backOffPeriod);
            }
        });
        return backOffPolicy;
    }

    @Bean
    public Retry retry(TaskLogger taskLogger,
                       RetryTemplate retryTemplate,
                       SyncRunInterruptionChecker interruptionChecker,
                       List<RetryHandler> retryHandlers) {
        if (DatabaseType.isDatabase(mirrorDbConfiguration.getMirrorDbType()) && !mirrorDbConfiguration.retryOn().isEmpty()) {
            return new DefaultRetry(taskLogger, retryTemplate, interruptionChecker, retryHandlers);
        }
        return new NoopRetry();
    }

    @Bean
    public ExceptionChecker exceptionChecker() {
        return new ExceptionChecker(mirrorDbConfiguration.retryOn());
    }
}
