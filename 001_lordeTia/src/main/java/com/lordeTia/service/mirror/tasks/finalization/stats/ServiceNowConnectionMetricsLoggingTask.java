/*
 * Logs average ServiceNow HTTP response times for the last day and derives from them a theoretical
 * throughput in records per hour. execute delegates to logMetrics and catches any exception,
 * logging a single line. logMetrics reads the shared per-id HTTP client metrics and groups them by
 * request type. It writes one human-readable total per group, in HttpMetricGroup.ALL order, and
 * keeps the averages of the getKeysAsync and getRecords groups. Those two averages and the job's
 * key and record batch sizes give the time for one full key batch, from which the hourly estimate
 * is computed for one thread and for the configured pool size.
 */
package com.lordeTia.service.mirror.tasks.finalization.stats;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.ws.httpclient.metrics.HttpClientMetrics;
import com.lordeTia.ws.httpclient.metrics.HttpMetricGroup;

import java.time.LocalDateTime;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This component is responsible for logging metrics for connectivity between LordeTia and the ServiceNow instance.
 */
@Component
public class ServiceNowConnectionMetricsLoggingTask extends BaseMirrorTask {

    private static final String PREFIX = "Avg. response times: ";

    @Autowired
    @Qualifier("perIdHttpClientMetrics")
    private HttpClientMetrics perIdHttpClientMetrics;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Override
    public void execute(final MirrorJobData jobData) {
        try {
            logMetrics(jobData);

        } catch (Exception e) {
            log("Failed to gather mirror database metrics.");
        }
    }

    private String logMetrics(final MirrorJobData jobData) {
        // All three must be present; otherwise nothing is logged and an empty string is returned.
        if (jobData.getSync() != null && jobData.getSync().getEntityId() != null && perIdHttpClientMetrics != null) {
            final var allMetrics = perIdHttpClientMetrics.getAllMetrics();
            // 24 * 60 minutes, meaning the last day up to now.
            final var metrics = allMetrics.getSeveralLastMinutes(LocalDateTime.now(), 24 * 60);

            // Group the metrics
            final var metricGroups = HttpMetricGroup.groupByRequestType(metrics.getAllGroups());

            // These stay 0 when the matching group is absent or has no job types.
            long getKeysAvg = 0;
            long getRecordsAvg = 0;

            final var sb = new StringBuilder();
            for (final String key : HttpMetricGroup.ALL) {
                if (!sb.isEmpty()) {
                    sb.append(", ");
                }

                final var jobTypes = metricGroups.get(key);
                sb.append(metrics.humanReadableTotal(key, jobTypes));

                long avg = 0;

                if (jobTypes != null && !jobTypes.isEmpty()) {
                    for (final var entry : metrics.entrySet()) {
                        // Each iteration overwrites avg, so the value kept is the average of the
                        // last entry the loop visits.
                        avg = entry.getValue().averageOf(jobTypes);
                    }
                }

                // Only these two request types feed the throughput estimate; the other groups are
                // only printed.
                if (Objects.equals(key, "getKeysAsync")) {
                    getKeysAvg = avg;

                } else if (Objects.equals(key, "getRecords")) {
                    getRecordsAvg = avg;
                }
            }

            // ---- displaying avg. duration per batch

            // We need to find out how many record batches we can fit into a single "key batch".
            final long recordsBatchesPerGetKeys = (long) Math.ceil((double) jobData.getPerformance().keyBatchSize() / jobData.getPerformance().recordBatchSize());

            // Compute the total amount of milliseconds it (in average) takes to get keys + all record batches of one key batch
            final long fullBatchMillis;
            // Example: a key batch of 1000 and a record batch of 300 give ceil(3.33) = 4 record
            // batches; with getKeys at 200 ms and getRecords at 500 ms, a full batch takes 200 + 4
            // * 500 = 2200 ms.
            fullBatchMillis = getKeysAvg + (recordsBatchesPerGetKeys * getRecordsAvg);

            long avgThroughput;

            final int oneHourInMillis = 1000 * 60 * 60; // 3 600 000

            // Displaying theoretical # of records we can process per hour.
            if (fullBatchMillis > 0) {
                // Continuing the example, ceil(3 600 000 / 2200) = 1637 batches per hour, times
                // 1000 keys, gives 1 637 000 records. The surrounding guard keeps a zero batch
                // time from causing a division by zero.
                avgThroughput = ((long) Math.ceil((double) oneHourInMillis / fullBatchMillis)) * jobData.getPerformance().keyBatchSize();

            } else {
                avgThroughput = 0;
            }

            // Defaults to 4 when the property is unset; a non-numeric value makes parseInt throw,
            // which execute catches.
            final int threadPoolSize = Integer.parseInt(propertiesAccessor.getProperty("serviceNow.asyncWorker.threadPool.size", "4"));

            final var result = new StringBuilder();
            logAndAppend(sb.toString(), result);
            // %,d prints thousands separators; the multi-thread figure is the single-thread figure
            // multiplied by the pool size.
            logAndAppend("Theoretical throughput per hour - 1 thread: %,d, %d threads: %,d", avgThroughput, threadPoolSize, threadPoolSize * avgThroughput, result);

            return result.toString();
        }

        return "";
    }

    @Override
    public boolean shouldBeExecuted(final SnowEntityDefinitionType type, final MirrorTask.IsDiffSync isDiffSync, final DatabaseType mirrorDbType, final SyncStart syncStart, Long mirrorDbId) {
        return true;
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }
}
