package com.lordeTia.service.mirror.taskWrapper;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.ws.httpclient.metrics.PerIdHttpClientMetrics;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Task wrapper that initializes and cleans up HTTP client metrics.
 * <p>
 * This wrapper uses {@link PerIdHttpClientMetrics} to track HTTP client metrics
 * for each mirror job. It initializes the metrics before task execution and
 * cleans up resources after task completion.
 */
@Component
public class HttpClientMetricTaskWrapper extends AbstractMirrorTaskWrapper {
    /**
     * A single shared metrics instance. Unlike the MirrorDao metrics, it is not chosen per mirror
     * database.
     */
    @Autowired
    private PerIdHttpClientMetrics perIdHttpClientMetrics;

    /**
     * Initializes the HTTP client metrics for the current task execution.
     * <p>
     * This method is called before the task is executed and sets up the
     * metrics context for tracking HTTP client activity.
     *
     * @param mirrorJobData The mirror job data
     */
    @Override
    protected void before(MirrorJobData mirrorJobData) {
        // init takes no job data, so the job only decides when tracking starts, not which metrics
        // are tracked.
        perIdHttpClientMetrics.init();
    }

    /**
     * Cleans up the HTTP client metrics after task execution.
     * <p>
     * This method is called after the task is executed (in a finally block)
     * and removes the metrics context.
     *
     * @param mirrorJobData The mirror job data
     */
    @Override
    protected void cleanup(MirrorJobData mirrorJobData) {
        // Runs even if the task or init throws.
        perIdHttpClientMetrics.clean();
    }
}
