package com.lordeTia.mirrordb.cloudstorage.impl.azure;

import com.azure.core.http.policy.ExponentialBackoffOptions;
import com.azure.core.http.policy.RequestRetryCondition;
import com.azure.core.http.policy.RetryOptions;

import java.io.IOException;
import java.net.ConnectException;
import java.time.Duration;
import java.util.concurrent.TimeoutException;

/**
 * Timeouts and retry options for azure credential token requests.
 * Connection failures are not retried; other transient failures are retried up to {@link #MAX_RETRIES} times.
 * <p>
 * Check {@link AzureConfiguration#failFastTokenRequests()} how to configure fail fast mode.
 */
public final class AzureCredentialRetryOptions {

    public static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(3);
    public static final Duration RESPONSE_TIMEOUT = Duration.ofSeconds(4);

    public static final int MAX_RETRIES = 2;

    private AzureCredentialRetryOptions() {
    }

    /**
     * At most 2 retries, so up to 3 attempts, each retry gated by shouldRetry.
     */
    public static RetryOptions create() {
        return new RetryOptions(
                new ExponentialBackoffOptions()
                        .setMaxRetries(MAX_RETRIES)
        ).setShouldRetryCondition(AzureCredentialRetryOptions::shouldRetry);
    }

    /**
     * With a throwable, retries only IO or timeout failures, and never when a connect failure
     * appears anywhere in the cause chain.
     */
    static boolean shouldRetry(RequestRetryCondition condition) {
        Throwable throwable = condition.getThrowable();
        if (throwable != null) {
            return !causedByConnectFailure(throwable) && isTransient(throwable);
        }

        // Fall back to status-based retry if no throwable to inspect.
        if (condition.getResponse() == null) {
            return false;
        }

        int status = condition.getResponse().getStatusCode();
        // Retries 408, 429 and 5xx, except 501 and 505, which do not change on a repeat request.
        return status == 408 || status == 429 || (status >= 500 && status != 501 && status != 505);
    }

    private static boolean causedByConnectFailure(Throwable throwable) {
        // Stops when a cause refers to itself, so a self-referencing chain cannot loop forever.
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof ConnectException) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTransient(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof IOException || t instanceof TimeoutException) {
                return true;
            }
        }
        return false;
    }
}
